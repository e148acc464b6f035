package com.selrara.fiinote.editor.render;

/**
 * Keeps the last 20 samples in a ring. Velocity is the slope of a least-squares fit over the last
 * 100 ms, in units per second.
 */
public final class MotionPredictor
{
    private int velocityX;
    private int velocityY;
    private final float[] xs = new float[20];
    private final float[] ys = new float[20];
    private final long[] times = new long[20];
    private int index = -1;

    private static float dot(float[] a,float[] b,int count)
    {
        float sum = 0f;
        for (int i = 0; i < count; i++)
        {
            sum += a[i] * b[i];
        }
        return sum;
    }

    // least squares polynomial fit (Gram-Schmidt QR), returns the linear coefficient
    private static float fitSlope(float[] t,float[] values,int count,int degree)
    {
        // degree counts coefficients (fit degree + 1). The result array keeps one spare slot.
        float[][] powers = new float[degree][count];
        for (int i = 0; i < count; i++)
        {
            powers[0][i] = 1f;
            for (int j = 1; j < degree; j++)
            {
                powers[j][i] = powers[j - 1][i] * t[i];
            }
        }

        float[][] q = new float[degree][count];
        float[][] r = new float[degree][degree];
        for (int j = 0; j < degree; j++)
        {
            for (int h = 0; h < count; h++)
            {
                q[j][h] = powers[j][h];
            }
            for (int h = 0; h < j; h++)
            {
                float d = dot(q[j], q[h], count);
                for (int i = 0; i < count; i++)
                {
                    q[j][i] -= q[h][i] * d;
                }
            }

            float[] row = q[j];
            float sum = 0f;
            for (int h = 0; h < count; h++)
            {
                float v = row[h];
                sum += v * v;
            }
            float norm = (float)Math.sqrt(sum);
            // A near-zero norm means the columns are dependent. Float.MAX_VALUE signals that
            // failure to the caller.
            if (norm < 1e-06f)
            {
                return Float.MAX_VALUE;
            }
            float inv = 1f / norm;
            for (int h = 0; h < count; h++)
            {
                q[j][h] *= inv;
            }
            for (int h = 0; h < degree; h++)
            {
                r[j][h] = h < j ? 0f : dot(q[j], powers[h], count);
            }
        }

        float[] coefficients = new float[degree + 1];
        // Back substitution on the upper-triangular R.
        for (int k = degree - 1; k >= 0; k--)
        {
            coefficients[k] = dot(q[k], values, count);
            for (int j = degree - 1; j > k; j--)
            {
                coefficients[k] -= r[k][j] * coefficients[j];
            }
            coefficients[k] /= r[k][k];
        }
        // Time 0 is the newest sample, so the linear term is the velocity at that sample.
        return coefficients[1];
    }

    public void clear()
    {
        times[19] = 0L;
        index = -1;
        velocityY = 0;
        velocityX = 0;
    }

    public void addPoint(float x,float y,long time)
    {
        // Samples no more than 1 ms after the previous one are ignored. Once 20 are stored, the
        // oldest is overwritten.
        if (index == -1 || time - times[index] > 1L)
        {
            index++;
            if (index >= 20) index = 0;
            xs[index] = x;
            ys[index] = y;
            times[index] = time;
        }
    }

    public void computeVelocity(int maxVelocity)
    {
        velocityX = 0;
        velocityY = 0;
        if (index == -1) return;

        float[] px = new float[20];
        float[] py = new float[20];
        float[] pt = new float[20];
        int i = index;
        int count = 0;
        // collect the samples of the last 100 ms, newest first
        do
        {
            // Ages are measured from the newest sample and become negative seconds: 20 ms ago
            // gives -0.02.
            long age = times[index] - times[i];
            if (age > 100L) break;
            px[count] = xs[i];
            py[count] = ys[i];
            pt[count] = -age * 0.001f;
            if (i == 0) i = 20;
            i--;
        }
        while (++count < 20);

        if (count > 1)
        {
            // Two samples give a linear fit; three or more give a quadratic fit.
            int degree = Math.min(2, count - 1);
            float vx = fitSlope(pt, px, count, degree + 1);
            if (vx != Float.MAX_VALUE)
            {
                velocityX = (int)vx;
                float vy = fitSlope(pt, py, count, degree + 1);
                // A failure on either axis zeroes both axes.
                if (vy == Float.MAX_VALUE)
                {
                    velocityX = 0;
                    velocityY = 0;
                    return;
                }
                velocityY = (int)vy;

                if (velocityX > maxVelocity) velocityX = maxVelocity;
                else if (velocityX < -maxVelocity) velocityX = -maxVelocity;

                if (velocityY > maxVelocity) velocityY = maxVelocity;
                else if (velocityY < -maxVelocity) velocityY = -maxVelocity;
            }
        }
    }

    public int getVelocityX()
    {
        return velocityX;
    }

    public int getVelocityY()
    {
        return velocityY;
    }
}
