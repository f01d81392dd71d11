/*
 * Tests the float-array data primitives on FloatArray instances, whose bodies are arrays of
 * doubles. Booting defines FloatArray with new:, at:, at:put: and the strided add as primitive
 * methods, for the translated sends of the first test. The other tests call RiDataPrims directly
 * on arrays made by floats, covering strided copy, complex multiply, max, mean, RMS and standard
 * deviation. A run that reaches past the end fails and prints one message for each call.
 */
package pelvono.lang.primitives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelvono.PelvonoTestApp.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pelvono.lang.object.RtFixedObjects;
import pelvono.lang.object.RtObject;

/** RiDataPrims. An op runs count steps; each operand has a stride and a 1-based offset. */
class RiDataPrimsTest {

	@BeforeAll
	static void boot() throws Exception {
		start(packageStream("test", cls("FloatArray", "Object", "floatArray", 0),
				method("class", "FloatArray", "new:", primMethod(1, "primObjectNewSize", "/ObjectPrims"))
				+ method("instance", "FloatArray", "at:", primMethod(1, "floatAt", "/RiDataPrims"))
				+ method("instance", "FloatArray", "at:put:", primMethod(2, "floatAtPut", "/RiDataPrims"))
				+ method("instance", "FloatArray", "count:stride:offset:addTo:stride:offset:", primMethod(6, "fsAdd", "/RiDataPrims"))));
	}

	static final RtObject FAIL = RtFixedObjects._primFail;
	static RtObject num(long n) { return RtObject.newInteger(n); }

	/**
	 * Makes a FloatArray of the right size and writes the values straight into its body.
	 */
	static RtObject floats(double... values) {
		RtObject a = ObjectPrims.primObjectNewSize(global("FloatArray"), num(values.length));
		System.arraycopy(values, 0, a.objBodyDoubleArray(), 0, values.length);
		return a;
	}

	@Test
	void translatedNewAtPutAndStridedAdd() throws Throwable {
		RtObject a = send(global("FloatArray"), "new:", num(4)), b = send(global("FloatArray"), "new:", num(2));
		for (int i = 1; i <= 4; i++) send(a, "at:put:", num(i), new RtObject(i * 1.5));
		send(b, "at:put:", num(2), num(10)); // an integer is stored as its double
		// Count 2, stride 2 and offset 2 read a[2] = 3.0 and a[4] = 6.0; b, with stride 1 and
		// offset 1, gets 0 + 3 and 10 + 6. The add answers the receiver.
		assertSame(a, send(a, "count:stride:offset:addTo:stride:offset:", num(2), num(2), num(2), b, num(1), num(1)));
		assertArrayEquals(new double[] { 3.0, 16.0 }, b.objBodyDoubleArray()); // b[i] += a[2], a[4]
		assertEquals(16.0, send(b, "at:", num(2)).getDoubleValue());
		assertSame(RtFixedObjects._nil, send(b, "at:", num(3))); // fails past the end
	}

	@Test
	void stridesAndOffsetsPickTheElements_complexPairsSitSideBySide() throws Throwable {
		RtObject src = floats(0, 1, 0, 2, 0, 3), dst = floats(0, 0, 0);
		// Count 3, stride 2 and offset 2 read the 2nd, 4th and 6th elements, 1, 2 and 3, into dst
		// 1 to 3.
		RiDataPrims.fsCopyFloats(src, num(3), num(2), num(2), dst, num(1), num(1));
		assertArrayEquals(new double[] { 1, 2, 3 }, dst.objBodyDoubleArray());
		RtObject z = floats(1, 2, 3, 4), w = floats(3, 4, 0, 1);
		// Each complex number takes two adjacent doubles: (1+2i)(3+4i) = -5+10i and (3+4i)(0+1i) =
		// -4+3i, written back into w.
		RiDataPrims.fsCmplxMult(z, num(2), num(2), num(1), w, num(2), num(1)); // (1+2i)(3+4i), (3+4i)(0+1i)
		assertArrayEquals(new double[] { -5, 10, -4, 3 }, w.objBodyDoubleArray());
		RtObject out = floats(0);
		// Count 3, stride 2 and offset 1 read 1, 5 and 8; fsMax answers the 1-based step of the
		// largest and writes the value to out.
		assertEquals(3, RiDataPrims.fsMax(floats(1, 9, 5, 9, 8, 0), num(3), num(2), num(1), out).getLongValue());
		assertEquals(8.0, out.objBodyDoubleArray()[0]); // the largest of 1, 5 and 8 is the third of the run
	}

	@Test
	void meanRmsAndStdDevOverAStridedRun() throws Throwable {
		RtObject a = floats(9, 2, 9, 4), out = floats(0);
		// Count 2, stride 2 and offset 2 read 2 and 4: the mean is 3, the RMS is sqrt((4 + 16) /
		// 2) = sqrt(10), and the deviations of ±1 give a standard deviation of 1.
		RiDataPrims.fsMean(a, num(2), num(2), num(2), out);
		assertEquals(3.0, out.objBodyDoubleArray()[0]);
		assertEquals(Math.sqrt(10), RiDataPrims.fsRms(a, num(2), num(2), num(2)).getDoubleValue(), 1e-12);
		assertEquals(1.0, RiDataPrims.fsStdDev(a, num(2), num(2), num(2)).getDoubleValue());
	}

	@Test
	void aRunPastTheEndFailsAndQueuesAWalkback() throws Throwable {
		RtObject a = floats(1, 2), b = floats(10, 20);
		reset();
		// With count 3 on two elements, the third step fails after the first two have already
		// added into b.
		assertSame(FAIL, RiDataPrims.fsAdd(a, num(3), num(1), num(1), b, num(1), num(1)));
		assertArrayEquals(new double[] { 11, 22 }, b.objBodyDoubleArray()); // the steps before stay written
		assertSame(FAIL, RiDataPrims.fsStdDev(a, num(3), num(1), num(1)));
		assertSame(FAIL, RiDataPrims.fsMax(a, num(1), num(1), num(3), b));
		assertSame(FAIL, RiDataPrims.fsMin(a, num(1), num(1), num(3), b));
		// Indexes are 1-based, so index 0 is out of bounds.
		assertSame(FAIL, RiDataPrims.floatAtPut(a, num(0), new RtObject(1.0)));
		assertTrue(output().startsWith("Index Out Of Bounds\n"), output());
		// Each of the five failing calls prints exactly one message.
		assertEquals(5, output().split("Index Out Of Bounds").length - 1);
	}
}
