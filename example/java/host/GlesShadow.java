/*
 * A Robolectric shadow of GLES20 whose glDrawArrays only increments a static counter, read through
 * Host.framesDrawn; every other call falls through to ShadowGLES20.
 */
package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.concurrent.atomic.AtomicLong;

/** The host's GLES 2 renderer: draws nothing and counts the draw calls, one a frame shown. */
@Implements(GLES20.class)
public class GlesShadow extends ShadowGLES20 {
    /**
     * One total shared by every thread and every Host in the JVM.
     */
    public static final AtomicLong draws = new AtomicLong();

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.incrementAndGet();
    }
}
