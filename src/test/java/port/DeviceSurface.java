package port;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for a device's surface: Robolectric's SurfaceView has no surface (lockCanvas gives
 * null), so this one draws into a bitmap of the view's size, which the start harness shows.
 */
@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
    @RealObject SurfaceView view;
    public Bitmap frame;
    /** Frames the game has begun and posted. */
    public volatile int locked, posted;
    private final Holder holder = new Holder();

    public class Holder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            if (frame == null) {
                frame = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            locked++;
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted++;
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
