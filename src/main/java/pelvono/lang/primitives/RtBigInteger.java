/*
 * Arithmetic, comparison, bitwise and byte-conversion primitives for big integers, whose body is a
 * java.math.BigInteger. Each binary operation widens a small-integer argument (shape bit 1) with
 * BigInteger.valueOf. It accepts any other argument only when its class field is
 * RtFixedObjects.bigIntegerCf, and otherwise answers _primFail. Numeric results are wrapped by
 * RtObject.newBigInteger; comparisons answer the fixed true and false objects.
 */
package pelvono.lang.primitives;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

public class RtBigInteger {

	// a small integer operand (shape bit 1) is widened, anything else must be a big integer
	public static RtObject primAdd(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1) {
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.add(op2));
	}

	public static RtObject primSubtract(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.subtract(op2));
	}

	public static RtObject primMultiply(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.multiply(op2));
	}

	/**
	 * BigInteger.divide truncates toward zero, so -7 / 2 answers -3; a zero divisor throws
	 * ArithmeticException rather than answering _primFail.
	 */
	public static RtObject primDivide(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.divide(op2));
	}


	/**
	 * A small integer 5 equals a big integer holding 5, because the small one is widened first.
	 */
	public static RtObject primEquals(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		if (op1.equals(op2)) {
			return RtFixedObjects._true;
		} else {
			return RtFixedObjects._false;
		}
	}

	public static RtObject primLessThan(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		// compareTo answers -1, 0 or 1, so only a strictly smaller receiver gives true.
		if (op1.compareTo(op2) == -1) {
			return RtFixedObjects._true;
		} else {
			return RtFixedObjects._false;
		}
	}

	public static RtObject primLessOrEqual(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		// Any answer but 1, meaning smaller or equal, gives true.
		if (op1.compareTo(op2) != 1) {
			return RtFixedObjects._true;
		} else {
			return RtFixedObjects._false;
		}
	}

	public static RtObject primNegated(RtObject receiver) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		return  RtObject.newBigInteger(op1.negate());
	}

	public static RtObject primBB(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		// The result takes the sign of the argument, as primIntegerBB's does: -7 \\ 2 = 1 and
		// 7 \\ -2 = -1.
		BigInteger rem = op1.remainder(op2);
		// A remainder whose sign differs from the divisor's is moved into range by adding op2: -1
		// + 2 = 1. A zero remainder has signum 0 and stays 0, and a zero divisor makes remainder
		// throw ArithmeticException.
		return RtObject.newBigInteger(rem.signum() * op2.signum() < 0 ? rem.add(op2) : rem);
	}

	public static RtObject primAsFloat(RtObject receiver) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		// Magnitudes beyond the double range become infinity, and large values lose low-order
		// bits.
		return new RtObject(op1.doubleValue());
	}

	public static RtObject primBitAnd(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.and(op2));
	}

	public static RtObject primBitOr(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.or(op2));
	}

	public static RtObject primBitXor(RtObject receiver, RtObject other) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger op2 = null;
		if ((other.shape() & 1) == 1){
			op2 = BigInteger.valueOf(other.getLongValue());
		} else {
			if(other.classField() != RtFixedObjects.bigIntegerCf){
				return RtFixedObjects._primFail;	
			}else{
				op2 = (BigInteger) other.objBody();
			}
		}
		return RtObject.newBigInteger(op1.xor(op2));
	}

	public static RtObject primHash(RtObject receiver) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		// Equal values give equal hashes whichever object holds them.
		return RtObject.newInteger(op1.hashCode());
	}

	public static RtObject primShift(RtObject receiver, RtObject amount) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		// The amount is truncated to int. Positive shifts left; zero or negative shifts right by
		// the negated amount, rounding down, so 20 by -3 is 2 and -5 by -1 is -3.
		int op2 =  (int)amount.getLongValue();
		if (op2 > 0) {
			return RtObject.newBigInteger(op1.shiftLeft(op2));
		} else {
			return RtObject.newBigInteger(op1.shiftRight(-op2));
		}
	}

	// drops the leading sign byte so the result is unsigned
	public static RtObject primAsBytes(RtObject receiver) {
		BigInteger op1 = (BigInteger) receiver.objBody();
		// toByteArray is big-endian two's complement and prepends a zero byte when the top bit
		// would be set. So 255 gives {0, 255} and answers {255}, while zero gives {0} and answers
		// an empty array.
		byte[] tmp = op1.toByteArray();
		if(tmp[0] == 0){
			return new RtObject(Arrays.copyOfRange(tmp, 1, tmp.length));
		}else{
			return new RtObject(tmp);
		}
		
	}
	public static RtObject primFromBytes(RtObject receiver, RtObject bytes) {
		// The bytes are read as a big-endian unsigned magnitude, so {255} is 255 and an empty
		// array is zero. The receiver is ignored, and the object is assembled by hand with shape
		// 16.
		BigInteger big = new BigInteger(1,bytes.objBodyBytes());
		RtObject rtn = new RtObject();
		rtn.classField(RtFixedObjects.bigIntegerCf);
		rtn.shape(16);
		rtn.objBody(big);
		return rtn;
	}
	public static RtObject primModPower(RtObject receiver, RtObject modulus,RtObject exponent) {
		// Arguments arrive modulus first, then exponent; small integers are widened. A modulus that
		// is not positive throws ArithmeticException.
		BigInteger op1 = (BigInteger) receiver.objBody();
		BigInteger mod = (modulus.shape() & 1) == 1 ? BigInteger.valueOf(modulus.getLongValue()) : (BigInteger) modulus.objBody();
		BigInteger pow = (exponent.shape() & 1) == 1 ? BigInteger.valueOf(exponent.getLongValue()) : (BigInteger) exponent.objBody();
		// Computes receiver^exponent mod modulus, e.g. 4^13 mod 497 = 445. A negative exponent
		// needs the receiver invertible modulo the modulus, or ArithmeticException is thrown.
		return RtObject.newBigInteger(op1.modPow(pow,mod));
	}
	// returns an array of big integers {public exponent, private exponent, modulus}
	public static RtObject primRsaKey(RtObject receiver, RtObject keySizeInt) {
		// Each call generates a fresh key pair with a modulus of the requested bit size; the
		// answer fills 1-based slots 1, 2 and 3.
		Long keySize = keySizeInt.getLongValue();
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Missing RSA provider");
		}
		kpg.initialize(keySize.intValue());
		KeyPair kp = kpg.genKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
		RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
		BigInteger privateKeyInt = privateKey.getPrivateExponent();
		BigInteger publicKeyInt = publicKey.getPublicExponent();
		BigInteger keyModulasInt = publicKey.getModulus();

		RtObject rtn = RtObject.createNewArray(3);
		rtn.instVarAtPut(1, RtObject.newBigInteger(publicKeyInt));
		rtn.instVarAtPut(2, RtObject.newBigInteger(privateKeyInt));
		rtn.instVarAtPut(3, RtObject.newBigInteger(keyModulasInt));

		return rtn;
	}
	
	
	
}
