package com.alviro.adapter;

import com.google.ads.mediation.NetworkExtras;

/**
 * The extras a mediation request may carry for this network. The SDK needs none.
 */
public final class AlviRoExtras implements NetworkExtras {
}
