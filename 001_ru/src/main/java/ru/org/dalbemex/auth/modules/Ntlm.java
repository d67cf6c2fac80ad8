package ru.org.dalbemex.auth.modules;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;

/**
 * NTLM: источник случайных вызовов и ответ на Type-1 сообщение клиента
 */
public class Ntlm {

	public static final Random rnd = new SecureRandom();

	public static final NtlmManager ntlmManager = new NtlmManager();

	public static class NtlmManager {
		/**
		 * The Type-2 challenge for the client's Type-1 message.
		 */
		public Type2Message negotiateType2Message(byte[] type1, byte[] challenge) throws IOException {
			return new Type2Message(new Type1Message(type1), challenge, null);
		}
	}
}
