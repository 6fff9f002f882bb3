/*
 * Converts between rectangles, sizes, rotations and Android Matrix transforms.
 * buildTransformMatrix goes through the shared unitRect, and rotation results are kept in 0 to 359
 * by normalizeDegrees, which getRotationDegrees and rotateSize rely on.
 */
package app.support;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Size;

public abstract class MatrixUtils {
    public static final RectF unitRect = new RectF(-1.0F, -1.0F, 1.0F, 1.0F);

    /**
     * Maps source onto the unit square [-1, 1], so the rotation by rotationDegrees and the optional
     * left-right mirror both pivot on the rectangle's center, and then maps the result onto
     * target.
     */
    public static Matrix buildTransformMatrix(RectF source, RectF target, int rotationDegrees, boolean mirror) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(source, unitRect, Matrix.ScaleToFit.FILL);
        matrix.postRotate(rotationDegrees);
        if (mirror) {
            matrix.postScale(-1.0f, 1.0f);
        }
        Matrix targetMatrix = new Matrix();
        targetMatrix.setRectToRect(unitRect, target, Matrix.ScaleToFit.FILL);
        matrix.postConcat(targetMatrix);
        return matrix;
    }

    public static int getRotationDegrees(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // 57.29577951308232 converts radians to degrees
        return MatrixUtils.normalizeDegrees((int)Math.round(Math.atan2(values[3], values[0]) * 57.29577951308232));
    }

    public static boolean isSidewaysRotation(int degrees) {
        // Only 0, 90, 180 and 270 are accepted; anything else, including unnormalized values such
        // as -90, throws.
        if (degrees != 90 && degrees != 270) {
            if (degrees != 0 && degrees != 180) {
                throw new IllegalArgumentException("Invalid rotation degrees: " + degrees);
            }
            return false;
        }
        return true;
    }

    public static int normalizeDegrees(int degrees) {
        // The second modulo lifts negatives into range: -90 becomes 270 and 450 becomes 90.
        return (degrees % 360 + 360) % 360;
    }

    public static boolean hasCompatibleAspectRatio(Size size, Size other) {
        // Each ratio is widened by one pixel either way and the two intervals must overlap.
        // 640x480 spans 1.3285 to 1.3382 and 1280x960 spans 1.3309 to 1.3358, so they match.
        float maxRatio = (size.getWidth() + 1.0f) / (size.getHeight() - 1.0f);
        float minRatio = (size.getWidth() - 1.0f) / (size.getHeight() + 1.0f);
        float otherMaxRatio = (other.getWidth() + 1.0f) / (other.getHeight() - 1.0f);
        return maxRatio >= (other.getWidth() - 1.0f) / (other.getHeight() + 1.0f) && otherMaxRatio >= minRatio;
    }

    public static boolean isMirrored(Matrix matrix) {
        // Maps (0, 1) and (1, 0) and tests the sign of the angle between the results. Identity
        // yields -90 and false; a left-right flip turns the second vector into (-1, 0), yielding
        // 90 and true.
        float[] vectors = new float[]{0.0f, 1.0f, 1.0f, 0.0f};
        matrix.mapVectors(vectors);
        float x1 = vectors[0];
        float y1 = vectors[1];
        float x2 = vectors[2];
        float y2 = vectors[3];
        double lengths = Math.sqrt(y1 * y1 + x1 * x1) * Math.sqrt(y2 * y2 + x2 * x2);
        return (float)Math.toDegrees(Math.atan2((x1 * y2 - y1 * x2) / lengths, (y1 * y2 + x1 * x2) / lengths)) > 0.0f;
    }

    public static Size rectToSize(Rect rect) {
        return new Size(rect.width(), rect.height());
    }

    public static Size rotateSize(Size size, int degrees) {
        // The multiple-of-90 check runs first; the normalized angle then decides the swap, so
        // 1920x1080 at -90 becomes 270 and returns 1080x1920.
        if (degrees % 90 != 0) {
            throw new IllegalArgumentException("Invalid rotation degrees: " + degrees);
        }
        if (MatrixUtils.isSidewaysRotation(MatrixUtils.normalizeDegrees(degrees))) {
            return new Size(size.getHeight(), size.getWidth());
        }
        return size;
    }

    public static RectF sizeToRectF(Size size) {
        return new RectF(0.0f, 0.0f, size.getWidth(), size.getHeight());
    }
}
