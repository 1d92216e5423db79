package jalredor;

/**
 * An answer message. Status code 0 means success; a missing code counts as -1.
 */
public class FTResponse extends FTMessage
{
    public int getStatusCode() {
        Integer statusCode = getPropertyInteger("statusCode");
        return statusCode != null ? statusCode : -1;
    }
    public void setStatusCode(int statusCode) {
        setProperty("statusCode", statusCode);
    }
}
