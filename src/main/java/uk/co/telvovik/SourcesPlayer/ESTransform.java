/*
 * Holds a 4x4 float matrix in column-major order and changes it in place with scale, translate,
 * skew, Z-rotation and orthographic steps. Skew and rotation build their matrix in a reused
 * scratch array and postmultiply it through matrixMultiplyU. That method writes into tmp and swaps
 * the arrays, so get can return a different array after those calls. Each step applies to vertices
 * before the steps already in the matrix.
 */
package uk.co.telvovik.SourcesPlayer;

public class ESTransform
{
	private static final double TO_RADIANS = Math.PI / 180.0;
	private static final float[] ident = new float[]
										{
												1, 0, 0, 0, //
												0, 1, 0, 0, //
												0, 0, 1, 0, //
												0, 0, 0, 1  //
										};
	private float[] mMatrix = new float[16];
	// Temporary matrices - declared here to save re-allocating.
	private float[] tmp = new float[16];
	private float[] rotMat = new float[16];
	private float[] skewMat = new float[16];


	public void scaleXY(float sx, float sy)
	{
		// Scales the first two columns, the same as postmultiplying by diag(sx, sy, 1, 1).
		mMatrix[0] *= sx;
		mMatrix[1] *= sx;
		mMatrix[2] *= sx;
		mMatrix[3] *= sx;
		mMatrix[4] *= sy;
		mMatrix[5] *= sy;
		mMatrix[6] *= sy;
		mMatrix[7] *= sy;
	}

	public void translateXY(float tx, float ty)
	{
		// Example: on the identity, translateXY(3, 4) sets elements 12 and 13 to 3 and 4.
		mMatrix[12] += mMatrix[0] * tx + mMatrix[4] * ty;
		mMatrix[13] += mMatrix[1] * tx + mMatrix[5] * ty;
		mMatrix[14] += mMatrix[2] * tx + mMatrix[6] * ty;
		mMatrix[15] += mMatrix[3] * tx + mMatrix[7] * ty;
	}

	public void skewXY(float x_skew, float y_skew)
	{
		// A zero skew on both axes leaves the matrix untouched.
		if (!(x_skew == 0 && y_skew == 0))
		{
			skewIdentity();
			skewMat[1] = -y_skew;
			skewMat[4] = -x_skew;
			matrixMultiplyU(skewMat, mMatrix);
		}
	}

	public void rotateZ(float angle_in)
	{
		// Angle is in degrees. With -sin in element 1, a positive angle turns clockwise in a y-up
		// space; at 90 degrees, element 1 is -1 and element 4 is 1.
		if (angle_in != 0)
		{
			double angle = angle_in * TO_RADIANS;
			float sinAngle = (float) Math.sin(angle);
			float cosAngle = (float) Math.cos(angle);
			rotMat[0] = cosAngle;
			rotMat[1] = -sinAngle;
			rotMat[2] = 0;
			rotMat[3] = 0;
			rotMat[4] = sinAngle;
			rotMat[5] = cosAngle;
			rotMat[6] = 0;
			rotMat[7] = 0;
			rotMat[8] = 0;
			rotMat[9] = 0;
			rotMat[10] = 1;
			rotMat[11] = 0;
			rotMat[12] = 0;
			rotMat[13] = 0;
			rotMat[14] = 0;
			rotMat[15] = 1;
			matrixMultiplyU(rotMat, mMatrix);
		}
	}

	public void ortho(float left, float right, float bottom, float top)
	{
		float deltaX = right - left;
		float deltaY = top - bottom;
		// Only seven entries are written and the rest keep their values. A zero width or height
		// changes nothing. Example: left 0 and right 1000 give element 0 = 0.002 and element 12 =
		// -1.
		if (!(deltaX == 0 || deltaY == 0))
		{
			mMatrix[15] = 1;
			mMatrix[0] = 2 / deltaX;
			mMatrix[12] = -(right + left) / deltaX;
			mMatrix[5] = 2 / deltaY;
			mMatrix[13] = -(top + bottom) / deltaY;
			mMatrix[10] = -0.1f;
			mMatrix[14] = -1;
		}
	}

	/* Multiplies the two matrices into tmp, then swaps tmp in as mMatrix.
	 */
	public void matrixMultiplyU(float[] srcA, float[] srcB)
	{
		// tmp becomes srcB times srcA, so srcA acts on vertices first. srcB must not be tmp,
		// because tmp is overwritten while srcB is still being read.
		float s0, s1, s2, s3;
		float s4, s5, s6, s7;
		float s8, s9, s10, s11;
		float s12, s13, s14, s15;

		s0 = srcA[0];
		s1 = srcA[1];
		s2 = srcA[2];
		s3 = srcA[3];
		tmp[0] = srcB[0] * s0 + srcB[4] * s1 + srcB[8] * s2 + srcB[12] * s3;
		tmp[1] = srcB[1] * s0 + srcB[5] * s1 + srcB[9] * s2 + srcB[13] * s3;
		tmp[2] = srcB[2] * s0 + srcB[6] * s1 + srcB[10] * s2 + srcB[14] * s3;
		tmp[3] = srcB[3] * s0 + srcB[7] * s1 + srcB[11] * s2 + srcB[15] * s3;

		s4 = srcA[4];
		s5 = srcA[5];
		s6 = srcA[6];
		s7 = srcA[7];
		tmp[4] = srcB[0] * s4 + srcB[4] * s5 + srcB[8] * s6 + srcB[12] * s7;
		tmp[5] = srcB[1] * s4 + srcB[5] * s5 + srcB[9] * s6 + srcB[13] * s7;
		tmp[6] = srcB[2] * s4 + srcB[6] * s5 + srcB[10] * s6 + srcB[14] * s7;
		tmp[7] = srcB[3] * s4 + srcB[7] * s5 + srcB[11] * s6 + srcB[15] * s7;

		s8 = srcA[8];
		s9 = srcA[9];
		s10 = srcA[10];
		s11 = srcA[11];
		tmp[8] = srcB[0] * s8 + srcB[4] * s9 + srcB[8] * s10 + srcB[12] * s11;
		tmp[9] = srcB[1] * s8 + srcB[5] * s9 + srcB[9] * s10 + srcB[13] * s11;
		tmp[10] = srcB[2] * s8 + srcB[6] * s9 + srcB[10] * s10 + srcB[14] * s11;
		tmp[11] = srcB[3] * s8 + srcB[7] * s9 + srcB[11] * s10 + srcB[15] * s11;

		s12 = srcA[12];
		s13 = srcA[13];
		s14 = srcA[14];
		s15 = srcA[15];
		tmp[12] = srcB[0] * s12 + srcB[4] * s13 + srcB[8] * s14 + srcB[12] * s15;
		tmp[13] = srcB[1] * s12 + srcB[5] * s13 + srcB[9] * s14 + srcB[13] * s15;
		tmp[14] = srcB[2] * s12 + srcB[6] * s13 + srcB[10] * s14 + srcB[14] * s15;
		tmp[15] = srcB[3] * s12 + srcB[7] * s13 + srcB[11] * s14 + srcB[15] * s15;

		float t[] = mMatrix;
		mMatrix = tmp;
		tmp = t;
	}

	/**
	 * Copies into whichever array is current after the last swap.
	 */
	public void matrixLoadIdentity(){System.arraycopy(ident,0, mMatrix,0,16);}
	private void skewIdentity(){System.arraycopy(ident,0, skewMat,0,16);}
	public float[] get(){return mMatrix;}
}
