package jalredor;

/**
 * Creates the message instance for a class identifier, or null to let the converter look it up
 * in the jalredor packages.
 */
public interface FTMessageConverterDataSource
{
    FTMessage createMessageForClassIdentifier(String classIdentifier);
}
