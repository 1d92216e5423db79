package jalredor;

import java.util.HashMap;

/**
 * A bag of named values that travels as a JSON object. Numbers read back from JSON are Doubles,
 * so the typed getters convert them. A null value removes the entry (the converter sends no nulls).
 */
public class FTProperties
{
    private HashMap<String,Object> _properties = new HashMap<String,Object>();

    public HashMap<String,Object> getProperties() {
        return _properties;
    }

    public Object getProperty(String key) {
        return _properties.get(key);
    }
    public void setProperty(String key, Object value) {
        if (value == null)
            _properties.remove(key);
        else
            _properties.put(key, value);
    }

    protected Integer getPropertyInteger(String key) {
        Object value = _properties.get(key);
        return value instanceof Number ? Integer.valueOf(((Number)value).intValue()) : null;
    }
    protected String getPropertyString(String key) {
        Object value = _properties.get(key);
        return value != null ? value.toString() : null;
    }
    protected Boolean getPropertyBoolean(String key) {
        return (Boolean)_properties.get(key);
    }
}
