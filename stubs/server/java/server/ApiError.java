// Part of the backend stand-in: a refused request, answered as {"result_code":code,"errors":message}.
package server;

public class ApiError extends RuntimeException {
    final String code;
    final Object info;

    public ApiError(String message) {
        this("400", message);
    }

    public ApiError(String code, String message) {
        this(code, message, null);
    }

    public ApiError(String code, String message, Object info) {
        super(message);
        this.code = code;
        this.info = info;
    }

    /** The reply NetDataDecode acts on by logging the user out. */
    public static ApiError tokenInvalid() {
        return new ApiError("401", "Token 失效");
    }
}
