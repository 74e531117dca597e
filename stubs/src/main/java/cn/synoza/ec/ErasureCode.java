package cn.synoza.ec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the storage cluster's erasure code (no Reed-Solomon coder is served from Maven
 * Central): a systematic Reed-Solomon code over GF(2^8) of n data and m coding shards, whose
 * coding rows form a Cauchy matrix, so that any n shards give back the others. decode fills, in
 * place, the shards whose positions (0..n-1 data, n..n+m-1 coding) erasures lists up to a -1;
 * with all coding positions erased it encodes. Every shard buffer holds its bytes from 0 to its
 * limit; the erased ones are written from 0 and get the same limit.
 */
public class ErasureCode {
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    static {
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            if (x >= 256) {
                x ^= 0x11d;
            }
        }
        for (int i = 255; i < 512; i++) {
            EXP[i] = EXP[i - 255];
        }
    }

    private final int n;
    private final int m;
    /** Row i gives shard i from the data shards. */
    private final int[][] generator;

    public ErasureCode(int n, int m) {
        this.n = n;
        this.m = m;
        generator = new int[n + m][n];
        for (int i = 0; i < n; i++) {
            generator[i][i] = 1;
        }
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                generator[n + i][j] = inverse((n + i) ^ j);
            }
        }
    }

    private static int mul(int a, int b) {
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    private static int inverse(int a) {
        return EXP[255 - LOG[a]];
    }

    public void decode(ByteBuffer[] data, ByteBuffer[] coding, int[] erasures) {
        Set<Integer> erased = new LinkedHashSet<>();
        for (int e : erasures) {
            if (e < 0) {
                break;
            }
            erased.add(e);
        }
        if (erased.size() > m) {
            throw new IllegalArgumentException("More than " + m + " shards erased: " + erased);
        }
        List<Integer> sources = new ArrayList<>();
        for (int i = 0; i < n + m && sources.size() < n; i++) {
            if (!erased.contains(i)) {
                sources.add(i);
            }
        }
        int size = shard(data, coding, sources.get(0)).limit();
        int[][] decodeMatrix = invert(sources);
        byte[][] in = new byte[n][size];
        for (int k = 0; k < n; k++) {
            ByteBuffer b = shard(data, coding, sources.get(k)).duplicate();
            b.position(0);
            b.get(in[k]);
        }
        // the data shards: the inverse of the sources' rows times the sources
        byte[][] d = new byte[n][];
        for (int j = 0; j < n; j++) {
            d[j] = combine(decodeMatrix[j], in, size);
        }
        for (int e : erased) {
            byte[] out = e < n ? d[e] : combine(generator[e], d, size);
            ByteBuffer b = shard(data, coding, e);
            b.clear();
            b.put(out);
            b.flip();
        }
    }

    private ByteBuffer shard(ByteBuffer[] data, ByteBuffer[] coding, int i) {
        return i < n ? data[i] : coding[i - n];
    }

    private static byte[] combine(int[] row, byte[][] shards, int size) {
        byte[] out = new byte[size];
        for (int k = 0; k < row.length; k++) {
            if (row[k] == 0) {
                continue;
            }
            for (int p = 0; p < size; p++) {
                out[p] ^= mul(row[k], shards[k][p] & 0xff);
            }
        }
        return out;
    }

    /** The inverse of the generator rows of the source shards, by Gauss-Jordan elimination. */
    private int[][] invert(List<Integer> sources) {
        int[][] a = new int[n][2 * n];
        for (int r = 0; r < n; r++) {
            System.arraycopy(generator[sources.get(r)], 0, a[r], 0, n);
            a[r][n + r] = 1;
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            while (a[p][c] == 0) {
                p++;
            }
            int[] t = a[p];
            a[p] = a[c];
            a[c] = t;
            int f = inverse(a[c][c]);
            for (int k = 0; k < 2 * n; k++) {
                a[c][k] = mul(a[c][k], f);
            }
            for (int r = 0; r < n; r++) {
                if (r != c && a[r][c] != 0) {
                    int g = a[r][c];
                    for (int k = 0; k < 2 * n; k++) {
                        a[r][k] ^= mul(g, a[c][k]);
                    }
                }
            }
        }
        int[][] inv = new int[n][n];
        for (int r = 0; r < n; r++) {
            System.arraycopy(a[r], n, inv[r], 0, n);
        }
        return inv;
    }
}
