package com.fentetor.tv;

import android.content.Context;

/** Ads settings, notices and support contacts: the kept copy or the defaults; refresh() as Remote.refresh. */
final class ExperienceRepository {
    private final Remote remote;
    ExperienceRepository(Context context) { remote = new Remote(context, "experience.json"); }
    ExperienceConfig load() throws Exception { return remote.load(ExperienceConfig::parse, ExperienceConfig.defaults()); }
    ExperienceConfig refresh() throws Exception { return remote.refresh(ExperienceConfig::parse); }
}
