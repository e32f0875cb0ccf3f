/*
 * A small mutable float 3-vector with static helpers; each helper builds and returns a new Vec3
 * and leaves its arguments unchanged.
 */
package app.opengl.shapes;

public class Vec3 {
	public Vec3() {}
	
	public Vec3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public static Vec3 add(Vec3 a, Vec3 b) {
		Vec3 result = new Vec3();
		result.x = a.x + b.x;
		result.y = a.y + b.y;
		result.z = a.z + b.z;
		return result;
	}

	/**
	 * Right-handed cross product, e.g. (1,0,0) × (0,1,0): x = 0·0 − 1·0 = 0, y = 0·0 − 0·1 = 0, z
	 * = 1·1 − 0·0 = 1, giving (0,0,1).
	 */
	public static Vec3 cross(Vec3 a, Vec3 b) {
		Vec3 result = new Vec3();
		result.x = a.y * b.z - b.y * a.z;
		result.y = a.z * b.x - b.z * a.x; 
		result.z = a.x * b.y - a.y * b.x;
		return result;
	}

	/**
	 * Computed in double and cast to float; for example, (0,0,0) to (3,4,0) gives 5.
	 */
	public static float distance(Vec3 a, Vec3 b) {
		return (float)Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2) + Math.pow(a.z - b.z, 2));
	}

	public static Vec3 scale(Vec3 x, float a) {
		Vec3 result = new Vec3();
		result.x = x.x * a;
		result.y = x.y * a;
		result.z = x.z * a;
		return result;
	}

	/**
	 * A zero-length input gives len 0 and NaN components from 0/0, so the input must be non-zero.
	 */
	public static Vec3 normalize(Vec3 x) {
		Vec3 result = new Vec3();
		float len = (float) Math.sqrt(x.x * x.x + x.y * x.y + x.z * x.z);
		result.x = x.x / len;
		result.y = x.y / len;
		result.z = x.z / len;
		return result;
	}

	public static Vec3 subtract(Vec3 a, Vec3 b) {
		Vec3 result = new Vec3();
		result.x = a.x - b.x;
		result.y = a.y - b.y;
		result.z = a.z - b.z;
		return result;
	}

	public float x;
	public float y;
	public float z;
}
