/*
 * Maps cell pos of a row-by-column grid over a width-by-height frame to a pixel rectangle, then to
 * normalized texture coordinates. calcGLTextureVertexBuffer divides that rectangle by the frame
 * size and packs four corners through array2Buffer, falling back to the full texture when there is
 * no rectangle.
 */
package com.video.util;

import android.graphics.Rect;
import android.graphics.RectF;

import com.video.modle.CutParam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class CutUtil {
    //计算有效显示位置
    public static Rect calcDisplayPosition(CutParam param, int pos, RectF noCutPosRate) {
        if (param == null) return null;
        if (pos >= param.row * param.column) return null;
        // Example: width 1920, height 1080, 2 rows, 2 columns, pos 3: cells are 960 by 540, at row
        // 1 and column 1, so the offset is (960, 540) and the default rect is (960, 540, 1918,
        // 1078).
        int thumbWidth = (int) Math.floor(param.width * 1.0 / param.column);
        int thumbHeight = (int) Math.floor(param.height * 1.0 / param.row);
        int row = (int) Math.floor(pos * 1.0 / param.column);
        int xOffset = (int) Math.floor((pos % param.column) * thumbWidth);
        int yOffset = (int) Math.floor(row * thumbHeight);

        List<Double> susParams = new ArrayList<>();
        susParams.add(xOffset * 1.0);
        susParams.add(yOffset * 1.0);
        susParams.add(thumbWidth * 1.0 - 2);
        susParams.add(thumbHeight * 1.0 - 2);
        if (noCutPosRate != null) {
            // The rate is in fractions of one cell, not of the frame: left 0.25 and right 0.75 in
            // the cell above give left 1200 and width 480.
            double modifyX = noCutPosRate.left * thumbWidth;
            double modifyY = noCutPosRate.top * thumbHeight;
            double modifyDispWidth = noCutPosRate.width() * thumbWidth;
            double modifyDispHeight = noCutPosRate.height() * thumbHeight;
            susParams.set(0, xOffset + modifyX);
            susParams.set(1, yOffset + modifyY);
            susParams.set(2, modifyDispWidth);
            susParams.set(3, modifyDispHeight);
        }
        return new Rect(susParams.get(0).intValue(), susParams.get(1).intValue(),
                susParams.get(0).intValue() + susParams.get(2).intValue(),
                susParams.get(1).intValue() + susParams.get(3).intValue());
    }

    public static FloatBuffer calcGLTextureVertexBuffer(CutParam param, int pos, RectF noCutPosRate) {
        Rect displayRect = calcDisplayPosition(param, pos, noCutPosRate);
        if (displayRect == null) {
            float[] VERTEX = {
                    0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f,
            };
            return array2Buffer(VERTEX);
        } else {
            // Dividing by the frame size, the rect (960, 540, 1918, 1078) gives about (0.5, 0.5)
            // to (0.999, 0.998).
            float[] VERTEX = {
                    displayRect.left * 1.0f / param.width, displayRect.top * 1.0f / param.height,
                    displayRect.left * 1.0f / param.width, displayRect.bottom * 1.0f / param.height,
                    displayRect.right * 1.0f / param.width, displayRect.top * 1.0f / param.height,
                    displayRect.right * 1.0f / param.width, displayRect.bottom * 1.0f / param.height,
            };
            return array2Buffer(VERTEX);
        }
    }

    public static FloatBuffer array2Buffer(float[] vertex) {
        // Four bytes per float, in native order since GL reads the raw memory; after put the
        // position is reset so readers start at the first vertex.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertex.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(vertex);
        buffer.position(0);
        return buffer;
    }
}
