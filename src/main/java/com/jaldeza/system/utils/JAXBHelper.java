/*
 * Converts between Java objects and XML strings with JAXB, caching one JAXBContext per class in a
 * static map so that later calls for the same type reuse it. Types without @XmlRootElement are
 * wrapped in a JAXBElement named after the class's simple name on output, and are unmarshalled by
 * declared type on input. All parsing goes through StAX readers created with DTD support and
 * external entities turned off.
 */
package com.jaldeza.system.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * JAXB Helpers
 *
 */
public class JAXBHelper {

    /**
     * Delegates unchanged to objectToXmlOpt; indent selects indented output.
     */
    public static String objectToXml(Object object , boolean indent) throws JAXBException , IOException {
        return objectToXmlOpt( object ,  indent);
    }

    public static String objectToXmlOpt(Object object , boolean indent) throws JAXBException , IOException {
        if(object == null){
            return null;
        }

        // Builds the context only on a cache miss, because JAXBContext.newInstance is costly, and
        // stores it in CTX_MAP for later calls.
        JAXBContext ctx = CTX_MAP.get(object.getClass());
        if(ctx == null){
            ctx = JAXBContext.newInstance(object.getClass());
            CTX_MAP.put(object.getClass(), ctx);
        }
        final Marshaller marshaller = ctx.createMarshaller();

        try (StringWriter writer = new StringWriter();) {
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, indent);
            // With fragment mode off, the marshaller writes the XML declaration, carrying the
            // UTF-8 encoding set on the next line.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, false);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

            if (object.getClass().getAnnotation(XmlRootElement.class) != null) {
                marshaller.marshal(
                        object,
                        writer);
            } else {
                // Without a root annotation JAXB has no element name for the top level, so the
                // simple class name is used: an instance of Person becomes <Person>...</Person>.
                final String name = object.getClass().getSimpleName();

                JAXBElement<Object> jaxbElement = new JAXBElement<>(new QName(name), (Class<Object>) object.getClass(), object);
                marshaller.marshal(
                        jaxbElement,
                        writer);
            }

            return writer.toString();
        }
    }

    public static <T> T xmlToObject(Class<T> clz, String xml) throws JAXBException ,  IOException {
        return xmlToObjectOpt(clz , xml);
    }


    /**
     * Input that SearchUtils.isEmpty reports as empty returns null. The branches mirror
     * objectToXmlOpt: root-annotated classes are read directly and cast to T. Other classes are
     * read by declared type, which accepts any root element name and returns the wrapped value.
     */
    public static <T> T xmlToObjectOpt(Class<T> clz, String xml) throws JAXBException ,  IOException {
        if (SearchUtils.isEmpty(xml)) {
            return null;
        }

        JAXBContext ctx = CTX_MAP.get(clz);
        if(ctx == null){
            ctx = JAXBContext.newInstance(clz);
            CTX_MAP.put( clz   , ctx);
        }
        final Unmarshaller unmarshaller = ctx.createUnmarshaller();

        if (clz.getAnnotation(XmlRootElement.class) != null) {
            try(final StringReader reader = new StringReader(xml);){
                return (T) unmarshaller.unmarshal(safeXmlReader(reader));
            }
        } else {
            // The string is re-encoded as UTF-8 bytes to feed the InputStream-based reader.
            try (InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));){
                JAXBElement<T> object = unmarshaller.unmarshal(
                        safeXmlReader(is),
                        clz);

                return object.getValue();
            }
        }
    }

    /**
     * Input factory that refuses DTDs and external entities.
     */
    private static XMLInputFactory safeInputFactory() {
        // A new factory is built on each call and set to refuse DTDs and external entities before
        // any reader is created from it.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        return factory;
    }

    private static XMLStreamReader safeXmlReader(Reader reader) throws JAXBException {
        try {
            return safeInputFactory().createXMLStreamReader(reader);
        } catch (XMLStreamException e) {
            // Stream setup failures are rethrown as JAXBException, so callers deal with a single
            // exception type.
            throw new JAXBException(e);
        }
    }

    private static XMLStreamReader safeXmlReader(InputStream is) throws JAXBException {
        try {
            return safeInputFactory().createXMLStreamReader(is);
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    private JAXBHelper() {
    }
    
    /**
     * Class-to-context cache shared by all calls; entries are never removed.
     */
    private static final Map<Class<?> , JAXBContext> CTX_MAP = new ConcurrentHashMap<>();
    
}
