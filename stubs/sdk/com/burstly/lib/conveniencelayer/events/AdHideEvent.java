package com.burstly.lib.conveniencelayer.events;

/** Stand-in for an event of the Burstly ads SDK, which tells its listeners about an ad. */
public class AdHideEvent {
}
