package net.cytatra.voip.caller;

/**
 * Fills arrays supplied by the caller with dual-tone samples made by averaging two equal-weight
 * sines.
 */
public class ToneGeneratorBytes {

	public enum Tone {
		DTMF_0, DTMF_1, DTMF_2, DTMF_3, DTMF_4, DTMF_5, DTMF_6, DTMF_7, DTMF_8, DTMF_9, DTMF_A, DTMF_B, DTMF_C, DTMF_D, DTMF_S, DTMF_P
	}

	/**
	 * Generate the DTMF tone for the given key into an already allocated short array.
	 * DTMF_S is the star key and DTMF_P the pound key.
	 * @param buffer Our short array where the procedure will write
	 * @param offset Not used; writing always starts at index 0
	 * @param samplesPerSecond This is our sampling rate (ex. 8000)
	 * @param seconds Duration that this tone must be played
	 * @param tone The DTMF key to generate
	 */
	public static void generateTone(short[] buffer, int offset, int samplesPerSecond, int seconds, Tone tone) {
		// A null tone throws NullPointerException here; every constant has a case, so default is
		// never reached. Frequency order does not matter because the two sines are summed, which
		// is why DTMF_0 can list the higher one first.
		switch (tone) {
			case DTMF_0:
				generateTone(buffer, offset, samplesPerSecond, seconds, 1336.0, 941.0);
				break;
			case DTMF_1:
				generateTone(buffer, offset, samplesPerSecond, seconds, 697.0, 1209.0);
				break;
			case DTMF_2:
				generateTone(buffer, offset, samplesPerSecond, seconds, 697.0, 1336.0);
				break;
			case DTMF_3:
				generateTone(buffer, offset, samplesPerSecond, seconds, 697.0, 1477.0);
				break;
			case DTMF_4:
				generateTone(buffer, offset, samplesPerSecond, seconds, 770.0, 1209.0);
				break;
			case DTMF_5:
				generateTone(buffer, offset, samplesPerSecond, seconds, 770.0, 1336.0);
				break;
			case DTMF_6:
				generateTone(buffer, offset, samplesPerSecond, seconds, 770.0, 1477.0);
				break;
			case DTMF_7:
				generateTone(buffer, offset, samplesPerSecond, seconds, 852.0, 1209.0);
				break;
			case DTMF_8:
				generateTone(buffer, offset, samplesPerSecond, seconds, 852.0, 1336.0);
				break;
			case DTMF_9:
				generateTone(buffer, offset, samplesPerSecond, seconds, 852.0, 1477.0);
				break;
			case DTMF_A:
				generateTone(buffer, offset, samplesPerSecond, seconds, 697.0, 1633.0);
				break;
			case DTMF_B:
				generateTone(buffer, offset, samplesPerSecond, seconds, 770.0, 1633.0);
				break;
			case DTMF_C:
				generateTone(buffer, offset, samplesPerSecond, seconds, 852.0, 1633.0);
				break;
			case DTMF_D:
				generateTone(buffer, offset, samplesPerSecond, seconds, 941.0, 1633.0);
				break;
			case DTMF_S:
				generateTone(buffer, offset, samplesPerSecond, seconds, 941.0, 1209.0);
				break;
			case DTMF_P:
				generateTone(buffer, offset, samplesPerSecond, seconds, 941.0, 1477.0);
				break;
			default:
				break;
		}
	}

	/**
	 * Generate a dual tone (DTMF tone), using two frequencies and passing the result to a byte array already allocated
	 * Its get the advantage of not to perform the allocation of the output bytes on each tone generated
	 * It directly write the results on our bytes array for sending them over the network.
	 * Each sample is written as two bytes, low-order byte first.
	 * @param buffer Our byte array where the procedure will write
	 * @param offset Not used; writing always starts at index 0
	 * @param samplesPerSecond This is our sampling rate (ex. 8000)
	 * @param seconds Duration that this tone must be played
	 * @param f1 First frequency
	 * @param f2 Second frequency
	 */
	public static void generateTone(byte[] buffer, int offset, int samplesPerSecond, int seconds, double f1, double f2) {
		// Only whole seconds are possible; zero writes nothing and a negative product throws
		// NegativeArraySizeException. Each sample takes two bytes: 8000 Hz for 1 s gives 8000
		// samples, so the buffer needs at least 16000 bytes, or the loop below throws
		// ArrayIndexOutOfBoundsException.
		int samples = samplesPerSecond * seconds;
		double[] tone1 = new double[samples];
		double[] tone2 = new double[samples];
		double[] output = new double[samples];

		// The divisor is the period in samples: 8000 / 697 ≈ 11.48, so the phase advances about
		// 0.547 rad per sample.
		for (int i = 0; i < samples; ++i) {
			/*
			 * period = samplesPerSecond / frequency sine period = (2 * Math.PI)
			 * / period
			 */
			tone1[i] = Math.sin(2.0 * Math.PI * i / (samplesPerSecond / f1));
		}
		for (int i = 0; i < samples; ++i) {
			/*
			 * period = samplesPerSecond / frequency sine period = (2 * Math.PI)
			 * / period
			 */
			tone2[i] = Math.sin(2.0 * Math.PI * i / (samplesPerSecond / f2));
		}
		//Join the two sine waves before playing them.
		for (int i = 0; i < samples; ++i) {
			// Halving keeps each value within -1..1, so scaling by Short.MAX_VALUE cannot overflow
			// the short.
			output[i] = (tone1[i] + tone2[i]) / 2.0;
		}
		
		System.out.println("GENERADO TONOOOOO");
		
		int bufferLength = 0;
		for (double val : output) {
			// scale to the range of 16 bit samples
			short sample = (short) (val * Short.MAX_VALUE);

			// low-order byte
			buffer[bufferLength++] = (byte) (sample & 0x00ff);
			// high-order byte
			buffer[bufferLength++] = (byte) ((sample & 0xff00) >>> 8);
		}
	}
	
	
	/**
	 * Generate a dual tone (DTMF tone), using two frequencies and passing the result to a short array already allocated
	 * Its get the advantage of not to perform the allocation of the output samples on each tone generated
	 * It directly write the results into our short array for sending them over the network.
	 * @param buffer Our short array where the procedure will be write
	 * @param offset Not used; writing always starts at index 0
	 * @param samplesPerSecond This is our sampling rate (ex. 8000)
	 * @param seconds Duration that this tone must be played
	 * @param f1 First frequency
	 * @param f2 Second frequency 
	 */
	public static void generateTone(short[] buffer, int offset, int samplesPerSecond, int seconds, double f1, double f2) {
		// Same limits as the byte version, but one short per sample: 8000 shorts for one second at
		// 8000 Hz.
		int samples = samplesPerSecond * seconds;
		double[] tone1 = new double[samples];
		double[] tone2 = new double[samples];
		double[] output = new double[samples];

		for (int i = 0; i < samples; ++i) {
			/*
			 * period = samplesPerSecond / frequency sine period = (2 * Math.PI)
			 * / period
			 */
			tone1[i] = Math.sin(2.0 * Math.PI * i / (samplesPerSecond / f1));
		}
		for (int i = 0; i < samples; ++i) {
			/*
			 * period = samplesPerSecond / frequency sine period = (2 * Math.PI)
			 * / period
			 */
			tone2[i] = Math.sin(2.0 * Math.PI * i / (samplesPerSecond / f2));
		}
		//Join the two sine waves before playing them.
		for (int i = 0; i < samples; ++i) {
			output[i] = (tone1[i] + tone2[i]) / 2.0;
		}
		
		System.out.println("GENERADO TONOOOOO");
		
		int bufferLength = 0;
		// Peaks stay within ±8000, about a quarter of the 16-bit range.
		for (double val : output) {
			// scale to an amplitude of 8000
			short sample = (short) (val * 8 * 1000);  
			buffer[bufferLength++] = sample;
		}
	}
	
	/**
	 * Needs the exact constant name, such as "DTMF_5"; any other string throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public Tone getToneByString(String tone) {
		return Tone.valueOf(tone);
	}
	
}
