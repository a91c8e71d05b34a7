package com.welmerix.concurrentflows;

/**
 * Makes the series function for a level determination algorithm: "KMEANS" places the levels by
 * one-dimensional k-means, "UNIFORM" splits the value range into equal-width levels. The name is
 * case-insensitive; a null name means KMEANS.
 */
public class CompressedIntegerSeriesFactory {

	public static final String KMEANS = "KMEANS";
	public static final String UNIFORM = "UNIFORM";

	private CompressedIntegerSeriesFactory() {
	}

	public static ICompressIntegerSeries create(String typeOfLevelDeterminationAlgorithm) {
		if (typeOfLevelDeterminationAlgorithm == null || KMEANS.equalsIgnoreCase(typeOfLevelDeterminationAlgorithm)) {
			return new CompressedIntegerSeries(true, 95);
		}
		if (UNIFORM.equalsIgnoreCase(typeOfLevelDeterminationAlgorithm)) {
			return new CompressedIntegerSeries(false, 95);
		}
		throw new IllegalArgumentException("Unknown level determination algorithm " + typeOfLevelDeterminationAlgorithm);
	}
}
