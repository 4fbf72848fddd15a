/*
 * Converts an integer render status code into a short label; any code other than the three handled
 * ones yields the string "null".
 */
package app.render;

// 将渲染状态码转换为可读字符串的工具类
public final class RenderState {
    // 1 -> "Idle"，2 -> "Rendering"，3 -> "Available"，其余 -> "null"
    public static String describe(int state)
    {
        if (state == 1)
            return "Idle";
        else if (state == 2)
            return "Rendering";
        else if (state == 3)
            return "Available";
        else
            return "null";
    }
}
