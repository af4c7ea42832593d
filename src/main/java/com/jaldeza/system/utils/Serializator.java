/*
 * Converts objects to and from Java's built-in object serialization form, either as byte arrays or
 * as files. Null handling is asymmetric: a null object serializes to a null array, and a null or
 * empty array deserializes to null.
 */
package com.jaldeza.system.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Serializator {
	private Serializator() {
	}

	private final static Logger LOGGER = LoggerFactory
			.getLogger(Serializator.class);


	public static byte[] serialize2BArray(final Object object) throws IOException {
		if (LOGGER.isDebugEnabled()){
            LOGGER.debug("serialize2BArray(Object object=" + (object != null ? object.getClass() : null) + ") - start");
        }

		// Stays null for a null object, so callers get null rather than an empty array.
		byte[] buf = null;
		
		if (object != null){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(object);
			// Closing flushes the object stream, so toByteArray below sees the complete serialized
			// form.
			out.close();

			// Get the bytes of the serialized object
			buf = bos.toByteArray();			
		}

		if (LOGGER.isDebugEnabled()){
            LOGGER.debug("serialize2BArray(Object) byte[].length=  " + (buf != null ? buf.length : 0));
            LOGGER.debug("serialize2BArray(Object) - end");
        }
		
		return buf;

	}
	
	public static void serialize2File(final Object object,final String fileName) throws IOException {
		// Try-with-resources closes both streams even when writeObject throws.
		try (FileOutputStream fos = new FileOutputStream(fileName); ObjectOutput out = new ObjectOutputStream(fos)) {
			out.writeObject(object);
		}

	}	

	public static Object deSerializeFromFile() throws FileNotFoundException,
	IOException, ClassNotFoundException {
		Object obj = null;
		// Always reads the fixed relative name filenameKG.ser, resolved against the working
		// directory, not the file name passed to serialize2File.
		File file = new File("filenameKG.ser");
		try (FileInputStream fis = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fis)) {
			obj = in.readObject();
		}

		return obj;
	}
	
	public static Object deSerializeFromBArray(final byte[] barray) throws FileNotFoundException,
	IOException, ClassNotFoundException {
		Object obj = null;
		// A null or zero-length array skips reading and yields null, which mirrors
		// serialize2BArray(null).
		if (barray != null && barray.length> 0){
			
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(barray));
			obj = in.readObject();
			in.close();
		}
		
		return obj;
	}	
}
