/*
 * Wraps a sign object for encryption, decryption and CMS signing, and keeps the results of the
 * last call in its fields. getInit creates the object and reads the reader name, certificate
 * serial, public key and key number from Init, then sets the ready flag. The wrapper methods such
 * as EncryptMessage call getInit first whenever that flag is false. Each operation parses a status
 * code and a hex payload from the returned array, and each failure sets error and yields a
 * one-byte array rather than null.
 */
package mypack;

import aisa.crypto.sign;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Hex;

/**
 * Класс работает с подписью и ключами
 *
 */

public class SecurityManager {

	private String certUser = "";
	/**
	 * Built below: indices 48-57 hold 0-9, indices 65-70 and 97-102 hold 10-15, and every other
	 * index keeps -1.
	 */
	private static byte[] hexNumberTable = new byte[255];// таблица чисел для шестнадцатеричного алфавит
	/**
	 * Maps a value 0-15 to a digit with uppercase letters for 10-15; for example, index 11 holds
	 * 'B'.
	 */
	private static byte[] lookUpHexAlphabet = new byte[16];// таблица шестнадцатеричного алфавит

	static {
		for (int i = 0; i < 255; i++) {
			hexNumberTable[i] = -1;
		}

		for (int i = 57; i >= 48; i--) {
			hexNumberTable[i] = (byte) (i - 48);
		}

		for (int i = 70; i >= 65; i--) {
			hexNumberTable[i] = (byte) (i - 65 + 10);
		}

		for (int i = 102; i >= 97; i--) {
			hexNumberTable[i] = (byte) (i - 97 + 10);
		}

		for (int i = 0; i < 10; i++) {
			lookUpHexAlphabet[i] = (byte) ('0' + i);
		}
		for (int i = 10; i <= 15; i++) {
			lookUpHexAlphabet[i] = (byte) ('A' + i - 10);
		}
	}

	private String certSerial;

	public String getCertSerial() {
		return certSerial;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public Integer getKey() {
		return key;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHash() {
		return hash;
	}

	public void setCertSerial(String certSerial) {
		this.certSerial = certSerial;
	}

	public void setPublickey(byte[] publickey) {
		this.publickey = publickey;
	}

	public byte[] getPublickey() {
		return publickey;
	}

	private byte[] signature;
	private String password;
	private byte[] publickey;
	private int code;
	private String hash;

	/**
	 * This constructor does not call getInit(). signatureObj stays null until a wrapper such as
	 * EncryptMessage initializes it, so calling decrypt() first fails and returns one byte.
	 */
	public SecurityManager(String password) {
		this.password = password;
	}

	private sign signatureObj;

	public String getCertUser() {
		return certUser;
	}

	public void setCertUser(String certUser) {
		this.certUser = certUser;
	}

	private String reader;

	public String getReader() {
		return reader;
	}

	public void setReader(String reader) {
		this.reader = reader;
	}

	private int key;
	private boolean error = false;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	private boolean readyFlag = false;
	private boolean read = false;

	public boolean isReady() {
		return readyFlag;
	}

	public void setReady(boolean readyFlag) {
		this.readyFlag = readyFlag;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRead() {
		return read;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;

	}

	public SecurityManager() {
		// Unlike the password constructor, this one initializes at once; on failure the object is
		// left not ready with error set, and the next wrapper call retries.
		this.getInit();
	}

	public byte[] getNewSignature(byte[] datain) {
		// The stored reader and key are passed on, but the three-argument overload returns the
		// signature already stored in the field.
		if (isReady())
			return this.getNewSignature(getReader(), getKey(), datain);
		else {
			// Here and in the other wrappers the operation still runs after a failed init, and its
			// own catch supplies the one-byte result.
			this.getInit();
			return this.getNewSignature(getReader(), getKey(), datain);
		}
	}

	public byte[] EncryptMessage(byte[] in) {
		if (isReady())
			return this.encrypt(in);
		else {
			this.getInit();
			return this.encrypt(in);
		}
	}

	public byte[] DecryptMessage(byte[] in) {
		if (isReady())
			return this.decrypt(in);
		else {
			this.getInit();
			return this.decrypt(in);
		}
	}

	public byte[] getNewSignatureCMS(byte[] datain) {
		if (isReady())
			return this.getNewSignatureCMS(getReader(), getKey(), datain);
		else {
			this.getInit();
			return this.getNewSignatureCMS(getReader(), getKey(), datain);
		}
	}

	/**
	 * Процедура дешифрования
	 */
	public byte[] decrypt(final byte[] datain) {
		try {
			// data[0] holds a status code and data[1] a hex payload; decrypt passes 1 and encrypt
			// passes 0, the only difference between the two. Example: {"0","0A1F"} stores code 0
			// and returns {0x0A, 0x1F}; an odd-length or non-hex payload throws into the catch. A
			// success here does not clear error.
			String[] data = signatureObj.CryptDecrypt(datain, 1);
			this.code = Integer.parseInt(data[0]);
			return Hex.decodeHex(data[1].toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			this.error = true;
			// Any failure, including a null signatureObj or bad hex, sets error and gives a
			// one-byte array instead of null. Only a successful getInit() clears error.
			return new byte[1];
		}
	}

	public byte[] encrypt(final byte[] datain) {
		try {
			String[] data = signatureObj.CryptDecrypt(datain, 0);
			this.code = Integer.parseInt(data[0]);
			return Hex.decodeHex(data[1].toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			this.error = true;
			return new byte[1];
		}
	}

	/**
	 * Функция подписиCMS
	 */
	public byte[] getNewSignatureCMS(final String readername, int keytype, byte[] datain) {
		try {
			String[] data = signatureObj.SignCMS(readername, keytype, datain);
			// code is stored before the decode, so a bad payload leaves the new code in place with
			// error set; the decoded signature is kept for the three-argument getNewSignature.
			this.code = Integer.parseInt(data[0]);
			this.signature = Hex.decodeHex(data[1].toCharArray());
			return this.signature;
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			this.setSignature(new byte[1]);
			return new byte[1];
		}
	}

	/**
	 * Возвращает текущую сохранённую подпись
	 */
	public byte[] getNewSignature(final String readername, int keytype, byte[] datain) {
		try {
			// Both setters write the fields back to themselves, so this returns whatever
			// getNewSignatureCMS or setSignature stored last, or null if nothing has been stored.
			this.setSignature(signature);
			this.setHash(hash);
			return this.signature;
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			this.setSignature(new byte[1]);
			return new byte[1];
		}
	}

	/**
	 * Функция для иницаилизации устройств и ключа подписи
	 *
	 * @return открытый ключ
	 */
	public byte[] getInit() {
		try {
			signatureObj = sign.Instance();
			// The array is read by position: code, reader name, certificate serial, hex public key
			// and key number; a short array or a non-numeric entry throws and takes the failure
			// path.
			String[] data = signatureObj.Init();
			this.code = Integer.parseInt(data[0]);
			this.reader = data[1];
			this.certSerial = data[2];
			this.publickey = Hex.decodeHex(data[3].toCharArray());
			this.key = Integer.parseInt(data[4]);
			this.error = false;

			this.setKey(key);
			this.setCertSerial(certSerial);
			this.setRead(true);
			this.setPublickey(publickey);
			// readyFlag is raised last, so any exception above leaves it false and the next
			// wrapper call runs getInit again; error is cleared only on this path.
			this.setReady(true);
			return this.publickey;
		} catch (Exception ex) {
			ex.printStackTrace();
			error = true;
			this.setReady(false);
			this.setSignature(new byte[1]);
			return new byte[1];
		}
	}

	public String bytesToString(byte[] binaryData) {
		if (binaryData == null) {
			return null;
		}

		// Example: {0x3C, -1} gives "3CFF"; an empty array gives an empty string.
		return new String(encode(binaryData));
	}

	/**
	 * Encodes the UTF-8 bytes of a string as hexadecimal
	 * 
	 * @param binaryData
	 *            the string to encode
	 * @return the encoded string
	 */
	private static String encode(String binaryData) {
		if (binaryData == null) {
			return null;
		}

		byte[] encoded = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run; if it did, the result would be null.
			encoded = encode(binaryData.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return (encoded != null) ? new String(encoded) : null;
	}

	/**
	 * Encodes a byte array as uppercase hexadecimal
	 * 
	 * @param binaryData
	 *            the array to encode
	 * @return the encoded array
	 */
	private static byte[] encode(byte[] binaryData) {
		if (binaryData == null) {
			return null;
		}
		int lengthData = binaryData.length;
		int lengthEncode = lengthData * 2;

		byte[] encodedData = new byte[lengthEncode];

		for (int i = 0; i < lengthData; i++) {
			// The & 0xf mask removes the sign bits that >> copies from a negative byte: -1 >> 4 is
			// still -1, masked to 15, so the byte 0xFF encodes as "FF".
			encodedData[i * 2] = lookUpHexAlphabet[(binaryData[i] >> 4) & 0xf];
			encodedData[i * 2 + 1] = lookUpHexAlphabet[binaryData[i] & 0xf];
		}
		return encodedData;
	}
}
