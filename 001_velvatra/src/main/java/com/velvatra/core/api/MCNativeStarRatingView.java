/*
 * Draws a row of five star outlines and fills them up to a rating rounded up to the next half
 * star. Each draw sizes the stars from the view's current width and height, builds one path
 * holding all five stars, strokes that path, then clips the canvas to it and paints a rectangle
 * whose width covers the filled part. The two paints are static and shared by every instance, and
 * each constructor reapplies the same color and styles to them.
 */
package com.velvatra.core.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;

import com.velvatra.core.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class MCNativeStarRatingView extends View {

    public static final int STAR_COUNT = 5;
    public static final int DEFAULT_SPACING_DP = 2;
    public static final float STROKE_WIDTH = 0.5F;
    public static final float TWO_PI = 6.2831855F;
    public static final float THREE_HALF_PI = 4.712389F;
    public static final float INNER_ANGLE_OFFSET = 1.8849556F;
    public static final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * May be null, in which case onDraw draws nothing; a rating of 0 draws outlines only.
     */
    public final Double rating;
    /**
     * Both padding and starSpacing are 2 dp converted to pixels for the given context.
     */
    public final float padding;
    public final float starSpacing;
    public float starSize;

    public MCNativeStarRatingView(Double rating, Context context) {
        super(context);
        this.rating = rating;
        this.padding = CommonUtils.dpToPx(context, DEFAULT_SPACING_DP);
        this.starSpacing = CommonUtils.dpToPx(context, DEFAULT_SPACING_DP);
        initPaints();
    }

    /**
     * Padding on both sides plus the four gaps between five stars.
     */
    private double getTotalHorizontalSpacing() {
        return padding * 2.0f + starSpacing * (STAR_COUNT - 1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.rating != null) {
            int width = getWidth();
            int height = getHeight();
            // With 2 dp as 4 px, a 200x40 view gives (200 - 24) / 5 = 35.2 and 40 - 8 = 32, so the
            // stars are 32 px squares and the row is narrower than the view.
            float maxStarSize = (float) Math.min(
                    (width - getTotalHorizontalSpacing()) / STAR_COUNT,
                    height - padding * 2.0f);
            this.starSize = maxStarSize;
            // A view too small for its padding gives a size of zero or less, and nothing is drawn.
            if (maxStarSize <= 0.0f) return;

            Path starsPath = buildStarsPath(maxStarSize);
            // The outline is drawn before drawFill clips the canvas, so the stroke is not limited
            // to the inside of the path.
            drawStroke(canvas, starsPath);
            drawFill(canvas, starsPath);
        }
    }

    public final void initPaints() {
        int color = Color.parseColor("#ffc922");
        Paint.Style style;

        strokePaint.setColor(color);
        style = Paint.Style.STROKE;
        strokePaint.setStyle(style);
        strokePaint.setStrokeWidth(STROKE_WIDTH);

        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public final void drawStroke(@NonNull final Canvas canvas, @NonNull final Path starsPath) {
        canvas.drawPath(starsPath, strokePaint);
    }

    public final void drawFill(@NonNull final Canvas canvas, @NonNull final Path starsPath) {
        Double d = this.rating;
        if (d.doubleValue() != 0) {
            // roundToHalf rounds up, so a rating of 3.2 fills as 3.5.
            float fillRating = (float) roundToHalf(d.doubleValue());
            float fraction = fillRating / STAR_COUNT;
            // fraction * STAR_COUNT equals fillRating. For 3.5 with padding and spacing of 4 and a
            // star size of 32: 4 + ceil(2.5) * 4 + 3.5 * 32 = 128, the midpoint of the fourth
            // star, which spans 112 to 144.
            float clipWidth = (float) (padding + Math.ceil(fillRating - 1.0f) * starSpacing + fraction * STAR_COUNT * starSize);
            RectF clipRect = new RectF(0.0f, 0.0f, clipWidth, getHeight());
            // The clip keeps the rectangle's paint inside the star shapes, so the gaps and the
            // area right of clipWidth stay unfilled, even when a rating above 5 makes clipWidth
            // wider than the row.
            canvas.clipPath(starsPath);
            canvas.drawRect(clipRect, fillPaint);
        }
    }

    public final @NonNull
    Path buildStarsPath(float starSize) {
        PointF topLeftStar = new PointF(0, padding);
        float left = topLeftStar.x + padding;
        Path starsPath = new Path();

        for (int i = 0; i < STAR_COUNT; i++) {
            // Each star gets a square of side starSize with its top edge at padding; left then
            // advances by one star plus one gap.
            RectF starRect = new RectF(left, topLeftStar.y, left + starSize, topLeftStar.y + starSize);
            Path starPath = buildStarPath(starRect);
            left += starSize + starSpacing;
            starsPath.addPath(starPath);
        }
        return starsPath;
    }

    public final @NonNull
    Path buildStarPath(@NonNull final RectF boundRect) {
        PointF center = new PointF(boundRect.centerX(), boundRect.centerY());
        // The radius is half the square's width, so the top point touches the square's top edge.
        float radius = (float) (boundRect.width() * 0.5f);
        List<PointF> outerVertices = calculateVertices(center, radius, THREE_HALF_PI);

        PointF top = outerVertices.get(0);
        PointF rightVertice = outerVertices.get(1);
        PointF topRightMidpoint = midpoint(top, rightVertice);
        float side = distance(top, topRightMidpoint);
        // side is half the distance between the first two outer points; dividing it by the tangent
        // of half of INNER_ANGLE_OFFSET gives how far the inner point sits in from that midpoint
        // toward the center, and that is subtracted to get innerRadius.
        float triangleHeight = (float) (side / Math.tan(INNER_ANGLE_OFFSET * 0.5f));
        float innerRadius = distance(center, topRightMidpoint) - triangleHeight;
        // inner vertices start halfway between the first two outer vertices
        List<PointF> innerVertices = calculateVertices(center, innerRadius, 5.340708F);

        Path starPath = new Path();
        // Starting at the top point makes the first lineTo a zero-length segment; the path then
        // alternates outer and inner points, and close joins the last inner point back to the top.
        starPath.moveTo(top.x, top.y);
        for (int i = 0; i < STAR_COUNT; i++) {
            PointF outerVertex = outerVertices.get(i);
            PointF innerVertex = innerVertices.get(i);
            starPath.lineTo(outerVertex.x, outerVertex.y);
            starPath.lineTo(innerVertex.x, innerVertex.y);
        }
        starPath.close();
        return starPath;
    }

    public final @NonNull
    List<PointF> calculateVertices(@NonNull final PointF center, float radius, float startAngle) {
        // Angles are in radians with y growing downward, so a start of THREE_HALF_PI puts the
        // first point straight above the center, and each step of a fifth of a turn moves
        // clockwise on screen.
        float step = TWO_PI / STAR_COUNT;
        ArrayList<PointF> vertices = new ArrayList(STAR_COUNT);
        for (int i = 0; i < STAR_COUNT; i++) {
            float x = (float) (center.x + radius * Math.cos(startAngle));
            float y = (float) (center.y + radius * Math.sin(startAngle));
            startAngle += step;
            vertices.add(new PointF(x, y));
        }
        return vertices;
    }

    public final double roundToHalf(double d) {
        // Rounds up to the next half: 3.0 stays 3.0, and 3.01 becomes 3.5.
        return Math.ceil(d * 2.0d) / 2.0d;
    }

    public static float distance(@NonNull final PointF a, @NonNull final PointF b) {
        return (float) Math.sqrt(Math.pow(a.x - b.x, 2.0d) + Math.pow(a.y - b.y, 2.0d));
    }

    public static @NonNull
    PointF midpoint(@NonNull final PointF a, @NonNull final PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        double halfX = dx * 0.5d;
        double halfY = dy * 0.5d;
        return new PointF((float) (a.x + halfX), (float) (a.y + halfY));
    }
}
