package site.obvoro.common.core;

public class WorkingException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }
}
