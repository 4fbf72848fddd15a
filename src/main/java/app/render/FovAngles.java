/*
 * Holds four per-side field-of-view angles that buildProjectionMatrix reads as degrees and turns
 * into frustum bounds through their tangents.
 */
package app.render;

// 记录左/右/上/下方向视野角度的数据类
public class FovAngles {
    public float left = .0f;
    public float right = .0f;
    public float top = .0f;
    public float bottom = .0f;

    @Override
    public String toString() {
        return "FovAgl{" +
                "left=" + left +
                ", right=" + right +
                ", top=" + top +
                ", bottom=" + bottom +
                '}';
    }
}
