// Stand-in for the platform's string utilities.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
