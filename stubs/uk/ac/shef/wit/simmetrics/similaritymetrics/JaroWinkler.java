// Stand-in for simmetrics' JaroWinkler (not served by Maven): the Jaro-Winkler string similarity, 1.0 identical, 0.0 nothing in common.
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public class JaroWinkler {

    private static final int PREFIX_MAX = 4;
    private static final float PREFIX_SCALE = 0.1f;

    public float getSimilarity(String s1, String s2) {
        if (s1 == null || s2 == null) return 0f;
        if (s1.isEmpty() && s2.isEmpty()) return 1f;
        if (s1.isEmpty() || s2.isEmpty()) return 0f;
        int window = Math.max(0, Math.max(s1.length(), s2.length()) / 2 - 1);
        boolean[] m1 = new boolean[s1.length()];
        boolean[] m2 = new boolean[s2.length()];
        int matches = 0;
        for (int i = 0; i < s1.length(); i++) {
            int from = Math.max(0, i - window), to = Math.min(s2.length() - 1, i + window);
            for (int j = from; j <= to; j++) {
                if (!m2[j] && s1.charAt(i) == s2.charAt(j)) {
                    m1[i] = m2[j] = true;
                    matches++;
                    break;
                }
            }
        }
        if (matches == 0) return 0f;
        int transpositions = 0;
        for (int i = 0, j = 0; i < s1.length(); i++) {
            if (!m1[i]) continue;
            while (!m2[j]) j++;
            if (s1.charAt(i) != s2.charAt(j)) transpositions++;
            j++;
        }
        float m = matches;
        float jaro = (m / s1.length() + m / s2.length() + (m - transpositions / 2f) / m) / 3f;
        int prefix = 0;
        while (prefix < Math.min(PREFIX_MAX, Math.min(s1.length(), s2.length())) && s1.charAt(prefix) == s2.charAt(prefix))
            prefix++;
        return jaro + prefix * PREFIX_SCALE * (1f - jaro);
    }
}
