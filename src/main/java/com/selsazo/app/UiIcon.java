/*
 * Draws small stroked line icons on a canvas, chosen by a kind string, and maps button labels to
 * those kinds. A caller can pass the result of forLabel as the kind to the constructor, and the
 * drawable then paints that shape inside its bounds. One shared paint draws every stroke, so its
 * color, alpha and color filter apply to the whole icon. All coordinates are written on a 24 by 24
 * grid and scaled to the bounds at draw time, so the same shape data serves any size.
 */
package com.selsazo.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.Locale;

final class UiIcon extends Drawable {
    private final String kind;
    private final int size;
    /**
     * Shared by every shape and set to a rounded stroke in the constructor, so circles and
     * rectangles are outlined rather than filled.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    UiIcon(String kind, int color, int size) {
        this.kind = kind;
        this.size = size;
        paint.setColor(color);
        // The width is in grid units, so it scales with the icon: at size 48 the scale is 2 and
        // strokes are 3.6 pixels wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // Default bounds are a size-by-size square at the origin; a host that sets other bounds
        // stretches the 24-unit grid to fit them.
        setBounds(0, 0, size, size);
    }

    @Override public void draw(Canvas canvas) {
        // Saving first and restoring to this count afterward undoes the translate, the scale and
        // any rotation left by a branch, so the caller's canvas comes back unchanged.
        int restore = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        switch (kind) {
            case "expand":
                path(canvas, 3, 9, 3, 3, 9, 3); path(canvas, 15, 3, 21, 3, 21, 9);
                path(canvas, 21, 15, 21, 21, 15, 21); path(canvas, 9, 21, 3, 21, 3, 15); break;
            case "target":
                canvas.drawCircle(12, 12, 8, paint); canvas.drawCircle(12, 12, 4, paint);
                line(canvas, 12, 12, 21, 3); line(canvas, 17, 3, 21, 3); line(canvas, 21, 3, 21, 7); break;
            case "trophy":
                path(canvas, 7, 3, 17, 3, 17, 9, 15, 13, 12, 14, 9, 13, 7, 9, 7, 3);
                path(canvas, 7, 5, 3, 5, 3, 9, 7, 11); path(canvas, 17, 5, 21, 5, 21, 9, 17, 11);
                line(canvas, 12, 14, 12, 20); line(canvas, 8, 21, 16, 21); break;
            case "wallet":
                canvas.drawRoundRect(3, 6, 21, 20, 3, 3, paint); path(canvas, 4, 6, 17, 3, 17, 6);
                canvas.drawRoundRect(14, 10, 22, 16, 2, 2, paint); canvas.drawCircle(17, 13, .6f, paint); break;
            case "chart":
                line(canvas, 4, 3, 4, 21); line(canvas, 4, 21, 22, 21); line(canvas, 9, 16, 9, 11);
                line(canvas, 14, 16, 14, 6); line(canvas, 19, 16, 19, 9); break;
            case "settings":
                canvas.drawCircle(12, 12, 4, paint);
                // Eight copies of one tooth, rotated 45 degrees apart around the center, form the
                // gear outline.
                for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 12, 12); path(canvas, 9, 5, 10, 2, 14, 2, 15, 5); canvas.restore(); }
                break;
            case "bell": path(canvas, 5, 17, 7, 14, 7, 9, 9, 5, 15, 5, 17, 9, 17, 14, 19, 17, 5, 17); canvas.drawArc(9, 17, 15, 22, 0, 180, false, paint); break;
            case "sun": canvas.drawCircle(12, 12, 4, paint); for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45, 12, 12); line(canvas, 12, 2, 12, 4); canvas.restore(); } break;
            // The crescent is the centered disc minus an equal disc shifted up and to the right,
            // drawn as one outlined path.
            case "moon": Path crescent = new Path(); crescent.addCircle(12, 12, 9, Path.Direction.CW); Path cutout = new Path(); cutout.addCircle(17, 7, 9, Path.Direction.CW); crescent.op(cutout, Path.Op.DIFFERENCE); canvas.drawPath(crescent, paint); break;
            case "mute": path(canvas, 3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15, 3, 9); line(canvas, 17, 9, 22, 15); line(canvas, 22, 9, 17, 15); break;
            case "sound": path(canvas, 3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15, 3, 9); canvas.drawArc(10, 5, 22, 19, -60, 120, false, paint); canvas.drawArc(12, 8, 18, 16, -60, 120, false, paint); break;
            case "refresh": canvas.drawArc(4, 4, 20, 20, 45, 280, false, paint); path(canvas, 15, 3, 21, 3, 21, 9); break;
            case "download": line(canvas, 12, 3, 12, 16); path(canvas, 7, 11, 12, 16, 17, 11); path(canvas, 4, 17, 4, 21, 20, 21, 20, 17); break;
            case "upload": line(canvas, 12, 17, 12, 4); path(canvas, 7, 9, 12, 4, 17, 9); path(canvas, 4, 17, 4, 21, 20, 21, 20, 17); break;
            case "check": path(canvas, 4, 12, 9, 17, 20, 6); break;
            case "close": line(canvas, 6, 6, 18, 18); line(canvas, 18, 6, 6, 18); break;
            case "image": canvas.drawRoundRect(3, 3, 21, 21, 3, 3, paint); canvas.drawCircle(8, 8, 1.5f, paint); path(canvas, 4, 18, 11, 11, 15, 15, 18, 12, 21, 16); break;
            case "print": path(canvas, 7, 8, 7, 3, 17, 3, 17, 8); canvas.drawRoundRect(3, 8, 21, 17, 2, 2, paint); canvas.drawRect(7, 14, 17, 22, paint); break;
            case "plus": line(canvas, 12, 4, 12, 20); line(canvas, 4, 12, 20, 12); break;
            case "send": path(canvas, 3, 3, 22, 12, 3, 21, 7, 12, 3, 3); line(canvas, 7, 12, 22, 12); break;
            case "user": canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint); break;
            default:
                // Document icon; also used for any unknown kind.
                canvas.drawRoundRect(5, 3, 19, 21, 2, 2, paint);
                line(canvas, 9, 8, 15, 8); line(canvas, 9, 12, 15, 12); line(canvas, 9, 16, 13, 16);
                break;
        }
        canvas.restoreToCount(restore);
    }
    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, paint); }
    /**
     * Takes alternating x and y values: the first pair starts an open polyline and each later pair
     * adds a straight segment, so 4,12, 9,17, 20,6 draws the two-segment check mark. A shape
     * closes only when its last pair repeats the first.
     */
    private void path(Canvas c, float... points) {
        Path path = new Path(); path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        c.drawPath(path, paint);
    }
    /**
     * Alpha and filter change the shared paint, so they affect every later draw; invalidateSelf
     * asks the host to redraw.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    /**
     * Maps a button label to an icon kind, or returns null when nothing matches. Checks run in
     * order and the first hit wins: a few exact labels, then substrings. For example, "Share
     * proof" contains "proof" and yields image before the send check is reached, and "Cash-out
     * history" yields download, not document. Lowercasing with Locale.US keeps matching the same
     * whatever the device language.
     */
    static String forLabel(String label) {
        String value = label.toLowerCase(Locale.US);
        if (value.equals("bet")) return "target"; if (value.equals("logs")) return "chart"; if (value.equals("winnings")) return "trophy"; if (value.equals("wallet")) return "wallet"; if (value.equals("tools")) return "settings";
        if (value.contains("sound") || value.contains("effects")) return "sound";
        if (value.contains("print")) return "print"; if (value.contains("screenshot") || value.contains("image") || value.contains("proof") || value.contains("qr")) return "image"; if (value.contains("send") || value.contains("share")) return "send";
        if (value.contains("cash-out")) return "download"; if (value.contains("top-up")) return "upload"; if (value.contains("notification")) return "bell"; if (value.contains("referral") || value.contains("user") || value.contains("account")) return "user";
        // Save must match the whole label, while the other words here match anywhere in it.
        if (value.contains("settings") || value.contains("admin")) return "settings"; if (value.contains("clear") || value.contains("reject")) return "close"; if (value.contains("submit") || value.equals("save") || value.contains("sign in") || value.contains("approve")) return "check"; if (value.contains("add")) return "plus";
        // The document kind has no case in draw; it reaches the default branch, which draws the
        // page icon.
        if (value.contains("record") || value.contains("history") || value.contains("result") || value.contains("report")) return "document";
        return null;
    }
}
