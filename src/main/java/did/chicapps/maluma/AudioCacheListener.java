package did.chicapps.maluma;

/**
 * Marks a holder of the audio cache, such as AudioCacheService.
 */
public interface AudioCacheListener {
}
