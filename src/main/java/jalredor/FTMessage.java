package jalredor;

/**
 * A message: properties plus "ClassIdentifier", the simple class name the reading side uses to
 * rebuild the right class (see FTMessageConverter).
 */
public class FTMessage extends FTProperties
{
    public FTMessage()
    {
        super();
        setProperty("ClassIdentifier", getClass().getSimpleName());
    }

    public String getClassIdentifier() {
        return getPropertyString("ClassIdentifier");
    }
}
