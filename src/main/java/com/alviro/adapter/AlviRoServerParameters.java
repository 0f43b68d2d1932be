package com.alviro.adapter;

import com.google.ads.mediation.MediationServerParameters;

/**
 * The server parameters of a mediation request: pubId is the SDK's site token.
 */
public final class AlviRoServerParameters extends MediationServerParameters {

    @Parameter(name = "pubId")
    public String pubId;
}
