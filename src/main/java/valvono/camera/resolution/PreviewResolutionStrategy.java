/*
 * One pass keeps a running best. A size replaces it when its ratio distance is lower by more than
 * the tolerance, or is within the tolerance and nearer in pixel count. Ratios are long side over
 * short side, which is why orientation doesn't matter. Pixel counts are multiplied as long, so
 * large sizes can't overflow int.
 */
package valvono.camera.resolution;

import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy;
import com.talbetro.camera.resolution.Resolution;

import java.util.List;

/**
 * The preview size that best fits the requested size, whatever the orientation of either: the
 * closest aspect ratio first, then the closest pixel count. For example, for 1080x1920 among
 * 640x480, 1280x720 and 1920x1080 it is 1920x1080; for 600x800 among 320x240, 640x480 and
 * 1280x720 it is 640x480. The requested size when none is supported.
 */
public class PreviewResolutionStrategy implements PreviewResolutionSelectionStrategy {

    /**
     * Aspect ratios closer than this count as equal.
     */
    private static final float ASPECT_TOLERANCE = 0.01f;

    private static float landscapeRatio(Resolution resolution) {
        return (float) Math.max(resolution.width, resolution.height) / Math.min(resolution.width, resolution.height);
    }

    @Override
    public Resolution select(List<Resolution> resolutions, Resolution preferred) {
        final float wantedRatio = landscapeRatio(preferred);
        final long wantedPixels = (long) preferred.width * preferred.height;
        // Starting from preferred means an empty list returns it unchanged.
        Resolution best = preferred;
        float bestRatioDistance = Float.MAX_VALUE;
        long bestPixelDistance = Long.MAX_VALUE;

        for (Resolution resolution : resolutions) {
            final float ratioDistance = Math.abs(landscapeRatio(resolution) - wantedRatio);
            final long pixelDistance = Math.abs((long) resolution.width * resolution.height - wantedPixels);

            // Trace for a 1080x1920 request. 640x480 is taken first (ratio distance 0.44 against
            // MAX_VALUE). 1280x720 then wins by ratio (0 < 0.434). 1920x1080 has the same ratio
            // but a pixel distance of 0 against 1,152,000, so it wins too.
            if (ratioDistance < bestRatioDistance - ASPECT_TOLERANCE
                    || (ratioDistance < bestRatioDistance + ASPECT_TOLERANCE && pixelDistance < bestPixelDistance)) {
                best = resolution;
                bestRatioDistance = ratioDistance;
                bestPixelDistance = pixelDistance;
            }
        }

        return best;
    }
}
