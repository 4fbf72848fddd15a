/*
 * Holds the output size plus separate field-of-view angles for each eye; RenderParams.configure
 * reads the two FovAngles when it resizes its targets.
 */
package app.render;

// 渲染信息数据类：宽度、高度以及左右眼的 FOV（左，右，上，下）
public class ViewConfig {
    public int width = 0;
    public int height = 0;
    public FovAngles fovLeft = new FovAngles();
    public FovAngles fovRight = new FovAngles();

    @Override
    public String toString() {
        return "RenderInfo{" +
                "width=" + width +
                ", height=" + height +
                ", fovLeft=" + fovLeft +
                ", fovRight=" + fovRight +
                '}';
    }
}
