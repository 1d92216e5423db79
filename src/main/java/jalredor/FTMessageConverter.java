/*
 * Turns FTMessage object graphs into encrypted JSON text and back. complexToSimple flattens
 * FTProperties into plain maps and lists, Gson serializes them, and AES encrypts them with the
 * stored key. The reverse path decrypts, parses with Gson, and lets simpleToComplex rebuild
 * messages from maps that carry a ClassIdentifier entry. Both directions read the key and the
 * optional data source set through the setters, and static helpers collect every FTProperties
 * reachable from a root.
 */
package jalredor;

import aes.AES;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FTMessageConverter
{
    /**
     * One Gson instance, built in the constructor, serves both directions.
     */
    private Gson _gson;
    private String _encryptionKey;
    private FTMessageConverterDataSource _dataSource;

    public FTMessageConverter()
    {
        super();
        _gson = new Gson();
    }

    public String convertMessageToString(FTMessage message)
    {
        Object simpleObject = complexToSimple(message);
        String simpleJson = _gson.toJson(simpleObject);
        return encryptString(simpleJson);
    }

    public FTMessage convertStringToMessage(String messageString)
    {
        return (FTMessage)convertStringToMessage(messageString, FTMessage.class);
    }
    public Object convertStringToMessage(String messageString, Class<?> type)
    {
        // Null or empty input returns null before any decryption is attempted.
        if (messageString == null || messageString.equals(""))
            return null;
        String simpleJson = decryptString(messageString);
        // Parsing into Object.class yields Gson's generic tree: LinkedTreeMap for JSON objects,
        // lists for arrays and Double for numbers, which is the shape simpleToComplex walks.
        Object object = _gson.fromJson(simpleJson, Object.class);
        Object complexObject = simpleToComplex(object);
        // A result of the wrong type gives null rather than a ClassCastException at the caller.
        // For example, a map with no ClassIdentifier comes back as a HashMap and so fails an
        // FTMessage.class request.
        if (!type.isInstance(complexObject))
            return null;
        return complexObject;
    }

    @SuppressWarnings("unchecked")
	private Object simpleToComplex(Object object)
    {
        Object complexObject;
        if (object instanceof LinkedTreeMap<?,?>)
        {
            LinkedTreeMap<String,Object> simpleDataTree = (LinkedTreeMap<String,Object>)object;
            Object messageObject = null;
            HashMap<String,Object> properties = new HashMap<String,Object>();
            // Only a map holding a ClassIdentifier string becomes a message; without one, the map
            // is rebuilt as a HashMap.
            String classIdentifier = (String)simpleDataTree.get("ClassIdentifier");
            if (classIdentifier != null)
            {
                FTMessage message = null;
                // Lookup order is the data source, then jalredor.<id>, then
                // jalredor.valueObjects.<id>. For example, "X" tries jalredor.X and then
                // jalredor.valueObjects.X. A failed lookup or a class that is not an FTMessage falls
                // back to a plain FTMessage.
                if (_dataSource != null)
                    message = _dataSource.createMessageForClassIdentifier(classIdentifier);
                if (message == null)
                {
                    Class<?> type = null;
                    try { type = Class.forName("jalredor." + classIdentifier); } catch (Exception e) { }
                    if (type == null)
                        try { type = Class.forName("jalredor.valueObjects." + classIdentifier); } catch (Exception e) { }
                    Object messageObjectNew = null;
                    if (type != null)
                        try { messageObjectNew = type.newInstance(); } catch (Exception e) { }
                    if (messageObjectNew != null && messageObjectNew instanceof FTMessage) {
                        message = (FTMessage) messageObjectNew;
                    }
                }
                if (message == null)
                    message = new FTMessage();
                messageObject = message;
                properties = message.getProperties();
            }
            // Each value is converted recursively before being stored, so nested messages and
            // lists are rebuilt too; the ClassIdentifier entry itself is also passed to
            // setProperty.
            for (String key : simpleDataTree.keySet())
            {
                Object value = simpleToComplex(simpleDataTree.get(key));
                if (messageObject != null) {
                    ((FTMessage) messageObject).setProperty(key, value);
                } else {
                    properties.put(key, value);
                }
            }
            complexObject = messageObject != null ? messageObject : properties;
        }
        else if (object instanceof List<?>)
        {
            List<Object> simpleDataList = (List<Object>)object;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < simpleDataList.size(); i++)
                list.add(simpleToComplex(simpleDataList.get(i)));
            complexObject = list;
        }
        else
            complexObject = object;
        return complexObject;
    }
    @SuppressWarnings("unchecked")
	private Object complexToSimple(Object object)
    {
        // An FTProperties is reduced to its property map, which the Map branch then copies, so its
        // class survives the round trip only if that map holds a ClassIdentifier entry.
        if (object instanceof FTProperties)
            return complexToSimple(((FTProperties)object).getProperties());
        else if (object instanceof List<?>)
        {
            List<Object> complexDataList = (List<Object>)object;
            ArrayList<Object> simpleDataList = new ArrayList<Object>();
            for (int i = 0; i < complexDataList.size(); i++)
                simpleDataList.add(complexToSimple(complexDataList.get(i)));
            return simpleDataList;
        }
        else if (object != null && object.getClass().isArray())
        {
            ArrayList<Object> simpleDataList = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(object); i++)
                simpleDataList.add(complexToSimple(Array.get(object, i)));
            return simpleDataList;
        }
        else if (object instanceof Map<?,?>)
        {
            // Map values must be HashMaps with String keys, because this cast requires it.
            HashMap<String,Object> complexDataTree = (HashMap<String,Object>)object;
            HashMap<String,Object> simpleDataTree = new HashMap<String,Object>();
            for (String key : complexDataTree.keySet())
            {
                simpleDataTree.put(key, complexToSimple(complexDataTree.get(key)));
            }
            return simpleDataTree;
        }
        else
            return object;
    }

    /**
     * Both helpers read _encryptionKey at call time, so changing the key affects only later
     * conversions.
     */
    private String encryptString(String string)
    {
        return AES.encrypt(string, _encryptionKey);
    }
    private String decryptString(String string)
    {
        return AES.decrypt(string, _encryptionKey);
    }

    /**
     * Returns a flat list that starts with parent itself; a null or non-FTProperties parent gives
     * an empty list.
     */
    public static ArrayList<FTProperties> getAllMessagesFromParent(FTProperties parent)
    {
        ArrayList<FTProperties> messages = new ArrayList<FTProperties>();
        addAllMessagesFromParent(parent, messages);
        return messages;
    }
    /**
     * Values that are not FTProperties are skipped. The method descends through direct
     * FTProperties values, lists, arrays and map values.
     */
    public static void addAllMessagesFromParent(Object parent, ArrayList<FTProperties> list)
    {
        if (parent == null)
            return;
        if (!(parent instanceof FTProperties))
            return;
        FTProperties parentMessage = (FTProperties)parent;
        // The parent is added before its children, giving pre-order traversal; a message reachable
        // by two paths is added twice.
        list.add(parentMessage);
        // Sibling order in the result follows the iteration order of the map returned by
        // getProperties.
        for (Object value : parentMessage.getProperties().values())
        {
            if (value instanceof FTProperties)
                addAllMessagesFromParent(value, list);
            else if (value instanceof List<?>)
            {
                for (Object item : (List<?>)value)
                    addAllMessagesFromParent(item, list);
            }
            else if (value != null && value.getClass().isArray())
            {
                for (int i = 0; i < Array.getLength(value); i++)
                    addAllMessagesFromParent(Array.get(value, i), list);
            }
            else if (value instanceof Map<?,?>)
            {
                @SuppressWarnings("unchecked")
                HashMap<String,Object> dictionary = (HashMap<String,Object>)value;
                for (String key : dictionary.keySet())
                    addAllMessagesFromParent(dictionary.get(key), list);
            }
        }
    }

    public String getEncryptionKey() {
        return _encryptionKey;
    }
    /**
     * The constructor leaves the key null, so it needs to be set before converting in either
     * direction.
     */
    public void setEncryptionKey(String encryptionKey) {
        this._encryptionKey = encryptionKey;
    }

    public FTMessageConverterDataSource getDataSource() {
        return _dataSource;
    }
    /**
     * Optional: without a data source, messages are created only by class-name lookup.
     */
    public void setDataSource(FTMessageConverterDataSource dataSource) {
        this._dataSource = dataSource;
    }
}
