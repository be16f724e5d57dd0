/*
 * Static helpers shared by the controllers and services: string and collection checks, date
 * parsing and formatting, JSON and XML conversion, casts of untyped JSON values, and decryption of
 * RSA-encrypted passwords sent by the web client.
 */
package org.zaldaria.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utilities {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().findAndRegisterModules();
    private static final XmlMapper XML_MAPPER = new XmlMapper();

    /**
     * The date formats accepted from callers, in the order they are tried.
     */
    private static final DateTimeFormatter[] DATE_FORMATS = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd"),
            DateTimeFormatter.ofPattern("yyyyMMdd")
    };
    private static final DateTimeFormatter[] DATETIME_FORMATS = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
            DateTimeFormatter.ISO_LOCAL_DATE_TIME
    };

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    /**
     * Turns a camel-case name into the lower-case, underscore-separated column name:
     * "projectKey" gives "project_key"; names already in that form are kept.
     */
    public static String convertToSnakeCase(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    public static boolean isInteger(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static boolean isValidDateFormat(String value) {
        return parseDate(value) != null;
    }

    /**
     * Parses yyyy-MM-dd, yyyy/MM/dd or yyyyMMdd, or the date part of a date-time; null when none
     * fits.
     */
    public static LocalDate parseDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        for (DateTimeFormatter format : DATE_FORMATS) {
            try {
                return LocalDate.parse(text, format);
            } catch (DateTimeParseException ignored) {
            }
        }
        LocalDateTime dateTime = parseDateTime(text, false);
        return dateTime == null ? null : dateTime.toLocalDate();
    }

    /**
     * Parses a date-time, or a date alone at the start of its day; null when no format fits.
     */
    public static LocalDateTime parseDateTime(String value) {
        return parseDateTime(value, true);
    }

    private static LocalDateTime parseDateTime(String value, boolean acceptDate) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        for (DateTimeFormatter format : DATETIME_FORMATS) {
            try {
                return LocalDateTime.parse(text, format);
            } catch (DateTimeParseException ignored) {
            }
        }
        if (acceptDate) {
            LocalDate date = parseDate(text);
            return date == null ? null : date.atStartOfDay();
        }
        return null;
    }

    public static String formatDateTime(LocalDateTime dateTime, String pattern) {
        return dateTime == null ? "" : dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String getCurrentDateTime(String pattern) {
        return formatDateTime(LocalDateTime.now(), pattern);
    }

    /**
     * The current year and month as yyyyMM, used to name monthly folders.
     */
    public static String getCurrentYearMonth() {
        return getCurrentDateTime("yyyyMM");
    }

    /**
     * The item at index as text, or "" when the collection is null or too short.
     */
    public static String getCollectionContent(Collection<?> collection, int index) {
        if (collection == null || index < 0 || index >= collection.size()) {
            return "";
        }
        Object item = collection.stream().skip(index).findFirst().orElse(null);
        return item == null ? "" : item.toString().trim();
    }

    /**
     * The map's text for key, or defaultValue when the map is null or the value is empty.
     */
    public static String getMapString(Map<String, ?> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        return value == null || value.toString().isEmpty() ? defaultValue : value.toString();
    }

    /**
     * Joins the values that are not empty with the separator.
     */
    public static String joinWithFilter(String separator, String... values) {
        return Stream.of(values).filter(StringUtils::isNotEmpty).collect(Collectors.joining(separator));
    }

    public static String objectToString(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to convert the object to JSON.", ex);
        }
    }

    /**
     * Parses a JSON object; empty text gives an empty map.
     */
    public static Map<String, Object> stringToMap(String json) {
        if (StringUtils.isBlank(json)) {
            return new HashMap<>();
        }
        try {
            return OBJECT_MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, Object>>() {
            });
        } catch (Exception ex) {
            throw new RuntimeException("Invalid JSON content.", ex);
        }
    }

    /**
     * Converts an untyped JSON value (a list of maps, say) to a list of the given type; anything
     * that is not a list gives an empty list.
     */
    public static <T> List<T> castList(Object value, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (value instanceof Collection<?> items) {
            for (Object item : items) {
                result.add(OBJECT_MAPPER.convertValue(item, type));
            }
        }
        return result;
    }

    public static <K, V> Map<K, V> castMap(Object value, Class<K> keyType, Class<V> valueType) {
        Map<K, V> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> result.put(keyType.cast(k), valueType.cast(v)));
        }
        return result;
    }

    public static <K, V> List<Map<K, V>> castListMap(Object value, Class<K> keyType, Class<V> valueType) {
        List<Map<K, V>> result = new ArrayList<>();
        if (value instanceof Collection<?> items) {
            for (Object item : items) {
                result.add(castMap(item, keyType, valueType));
            }
        } else if (value instanceof Map<?, ?>) {
            result.add(castMap(value, keyType, valueType));
        }
        return result;
    }

    /**
     * Converts a JSON object into XML under a root element of the given name.
     */
    public static String jsonToXml(String json, String rootName) {
        try {
            JsonNode node = OBJECT_MAPPER.readTree(json);
            return XML_MAPPER.writer().withRootName(rootName).writeValueAsString(node);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to convert JSON to XML.", ex);
        }
    }

    /**
     * Converts XML into a JSON object of the root element's children; with nonEmpty, empty
     * elements are left out.
     */
    public static String xmlToJson(String xml, boolean nonEmpty) {
        try {
            JsonNode node = XML_MAPPER.readTree(xml);
            if (nonEmpty) {
                removeEmpty(node);
            }
            return OBJECT_MAPPER.writeValueAsString(node);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to convert XML to JSON.", ex);
        }
    }

    private static void removeEmpty(JsonNode node) {
        for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
            JsonNode child = it.next();
            removeEmpty(child);
            if (child.isNull() || (child.isValueNode() && child.asText().isEmpty()) || (child.isContainerNode() && child.isEmpty())) {
                it.remove();
            }
        }
    }

    /**
     * Sets the text of every element whose name is a key of replaceData to that key's value.
     */
    public static String replaceXmlNodeContent(String xml, Map<String, String> replaceData) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            for (Map.Entry<String, String> entry : replaceData.entrySet()) {
                NodeList nodes = document.getElementsByTagName(entry.getKey());
                for (int i = 0; i < nodes.getLength(); i++) {
                    nodes.item(i).setTextContent(Objects.toString(entry.getValue(), ""));
                }
            }
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw new RuntimeException("Unable to replace the XML content.", ex);
        }
    }

    /**
     * Decrypts Base64 text encrypted with the RSA public key (PKCS#1 padding) using the PEM or
     * Base64 PKCS#8 private key. Empty text or no key gives "".
     */
    public static String rsaDecrypt(String encrypted, String privateKey) {
        if (StringUtils.isEmpty(encrypted) || StringUtils.isBlank(privateKey)) {
            return "";
        }
        try {
            String keyText = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyText)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to decrypt the text.", ex);
        }
    }
}
