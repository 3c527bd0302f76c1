/*
 * Describes one named integer or float constant and writes it out as a GLSL const declaration; for
 * example, create("N", 4) appends "const int N = 4;" followed by a newline.
 */
package app.gpu;

import java.util.Locale;

public class ShaderConstant {
    public final String name;
    public final boolean isFloat;
    public final int intValue;
    public final float floatValue;

    public ShaderConstant(String name, boolean isFloat, float floatValue, int intValue) {
        this.name = name;
        this.isFloat = isFloat;
        this.intValue = intValue;
        this.floatValue = floatValue;
    }

    public static ShaderConstant create(String name, int value) {
        return new ShaderConstant(name, false, 0f, value);
    }

    public void appendDeclaration(StringBuilder sb) {
        if (isFloat) {
            // Locale.ENGLISH keeps the decimal separator as '.', which GLSL needs. %f prints six
            // decimals, so 0.5 becomes 0.500000.
            final String strFloat = String.format(Locale.ENGLISH, "%f", floatValue);
            sb.append("const float ").append(name).append(" = ").append(strFloat);
        } else {
            sb.append("const int ").append(name).append(" = ").append(intValue);
        }
        sb.append(";\n");
    }

    public boolean isInt() {
        return !isFloat;
    }
}
