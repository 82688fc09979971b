package br.com.ixvarix.printerproxy;

public class ErrorCodeUtil {

    private ErrorCodeUtil() {
    }

    /**
     * Each {} in the template takes the next argument, e.g. "a {} b {}" with 1, 2 gives "a 1 b 2".
     * A {} with no argument left stays as it is.
     */
    public static String message(GppErrorCode errorCode, Object... args) {
        String template = errorCode.messageTemplate();
        if (args == null || args.length == 0) {
            return template;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int p;
        while (i < args.length && (p = template.indexOf("{}", from)) != -1) {
            sb.append(template, from, p).append(args[i++]);
            from = p + 2;
        }
        return sb.append(template.substring(from)).toString();
    }
}
