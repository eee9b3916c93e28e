package hotspot;

/** The settings of the hotspot link; the hotspot connector makes one and keeps none of it. */
public final class HotspotConfig {
}
