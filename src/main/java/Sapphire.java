//
// Sapphire II stream cipher: the cipher of the encrypted EXOline session.
// Both ends key it with the password; each byte enciphered or deciphered moves its state on.
//
public class Sapphire {
	private int[] cards = new int[256];
	private int rotor, ratchet, avalanche, lastPlain, lastCipher;

	public Sapphire(byte[] key) {
		if (key.length == 0) {
			// no key: a fixed start state
			for (int i = 0; i < 256; i++) {
				cards[i] = 255 - i;
			}
			rotor = 1; ratchet = 3; avalanche = 5; lastPlain = 7; lastCipher = 11;
			return;
		}
		for (int i = 0; i < 256; i++) {
			cards[i] = i;
		}
		int[] state = {0, 0}; // running sum, key position
		for (int i = 255; i > 0; i--) {
			int toSwap = keyRand(i, key, state);
			int t = cards[i];
			cards[i] = cards[toSwap];
			cards[toSwap] = t;
		}
		rotor = cards[1];
		ratchet = cards[3];
		avalanche = cards[5];
		lastPlain = cards[7];
		lastCipher = cards[state[0]];
	}

	private int keyRand(int limit, byte[] key, int[] state) {
		int mask = 1;
		while (mask < limit) {
			mask = (mask << 1) + 1;
		}
		int tries = 0;
		int u;
		do {
			state[0] = (cards[state[0]] + (key[state[1]++] & 0xFF)) & 0xFF;
			if (state[1] >= key.length) {
				state[1] = 0;
				state[0] = (state[0] + key.length) & 0xFF;
			}
			u = mask & state[0];
			if (++tries > 11) {
				u %= limit;
			}
		} while (u > limit);
		return u;
	}

	// shuffles the cards and answers the key byte for the next data byte
	private int step() {
		ratchet = (ratchet + cards[rotor]) & 0xFF;
		rotor = (rotor + 1) & 0xFF;
		int swapTemp = cards[lastCipher];
		cards[lastCipher] = cards[ratchet];
		cards[ratchet] = cards[lastPlain];
		cards[lastPlain] = cards[rotor];
		cards[rotor] = swapTemp;
		avalanche = (avalanche + cards[swapTemp]) & 0xFF;
		return cards[(cards[ratchet] + cards[rotor]) & 0xFF]
				^ cards[cards[(cards[lastPlain] + cards[lastCipher] + cards[avalanche]) & 0xFF]];
	}

	public byte encipher(byte b) {
		int k = step();
		lastPlain = b & 0xFF;
		lastCipher = (b & 0xFF) ^ k;
		return (byte) lastCipher;
	}

	public byte decipher(byte b) {
		int k = step();
		lastCipher = b & 0xFF;
		lastPlain = (b & 0xFF) ^ k;
		return (byte) lastPlain;
	}
}
