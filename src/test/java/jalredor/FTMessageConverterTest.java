/*
 * Tests FTMessageConverter by writing a message with a nested message array, a map and a list to
 * an encrypted string and reading it back. The second test covers how a data source, a requested
 * class or an unknown class identifier decides which object is built. The converter helper makes a
 * fresh converter for each step, so the writer and reader share only the key string.
 */
package jalredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jalredor.valueObjects.FTResponseResource;

import org.junit.Test;

public class FTMessageConverterTest {
    @Test
    public void turnsMessagesIntoEncryptedStringsAndBack() {
        FTResponseResource resource = new FTResponseResource();
        resource.setHash("c0ffee01");
        resource.setPixelWidth(160);
        FTMessage message = new FTMessage();
        message.setProperty("name", "Dana");
        // The array is expected to come back as a List, with its element rebuilt as
        // FTResponseResource.
        message.setProperty("resources", new FTMessage[] { resource });
        HashMap<String, Object> metadata = new HashMap<>();
        metadata.put("1", "Dana");
        // The null element checks that nulls inside lists survive the round trip.
        metadata.put("flags", Arrays.asList(true, null));
        message.setProperty("metadata", metadata);

        FTMessageConverter converter = converter("key-1");
        String text = converter.convertMessageToString(message);
        // The plain name must not appear in the output, which shows the string is encrypted and
        // not only serialized.
        assertFalse(text.contains("Dana"));

        FTMessage back = converter("key-1").convertStringToMessage(text);
        assertEquals("FTMessage", back.getClassIdentifier());
        assertEquals("Dana", back.getProperty("name"));
        FTResponseResource resourceBack = (FTResponseResource) ((List<?>) back.getProperty("resources")).get(0);
        assertEquals("c0ffee01", resourceBack.getHash());
        assertEquals(160, resourceBack.getPixelWidth());
        HashMap<?, ?> metadataBack = (HashMap<?, ?>) back.getProperty("metadata");
        assertEquals("Dana", metadataBack.get("1"));
        assertEquals(Arrays.asList(true, null), metadataBack.get("flags"));

        back.getProperties().put("none", null);
        // The added null property must be skipped; the order expected is the parent first, then
        // the nested resource, and the map adds no messages.
        assertEquals(List.of(back, resourceBack), FTMessageConverter.getAllMessagesFromParent(back));
    }

    @Test
    public void theDataSourceBuildsFirstAndOtherTypesComeBackAsNull() {
        FTMessageConverter writer = converter("key-2");
        String text = writer.convertMessageToString(new FTResponseResource());
        FTResponse made = new FTResponse();
        FTMessageConverter reader = converter("key-2");
        // The data source receives the class identifier, and what it returns is used as is, so an
        // FTResponse comes back for text written from an FTResponseResource.
        reader.setDataSource(identifier -> identifier.equals("FTResponseResource") ? made : null);
        assertSame(made, reader.convertStringToMessage(text));
        assertTrue(converter("key-2").convertStringToMessage(text, FTResponseResource.class) instanceof FTResponseResource);
        // Requesting a class that is not a message gives null.
        assertNull(converter("key-2").convertStringToMessage(text, HashMap.class));
        assertNull(converter("key-2").convertStringToMessage(""));

        FTMessage unknown = new FTMessage();
        unknown.setProperty("ClassIdentifier", "NoSuchMessage");
        // An unknown class identifier falls back to a plain FTMessage rather than null.
        assertEquals(FTMessage.class, converter("key-2").convertStringToMessage(writer.convertMessageToString(unknown)).getClass());
    }

    private static FTMessageConverter converter(String key) {
        FTMessageConverter converter = new FTMessageConverter();
        converter.setEncryptionKey(key);
        return converter;
    }
}
