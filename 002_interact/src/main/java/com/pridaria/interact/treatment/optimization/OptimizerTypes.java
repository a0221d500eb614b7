/*
 * Holds the optimizer type names as string constants for no learning, built-in learning and
 * external learning.
 */
package com.pridaria.interact.treatment.optimization;

/**
 * Names of the built-in optimizer types.
 * 
 */
public class OptimizerTypes {
    public static final String NOLEARNING = "NoLearning";
    public static final String BUILTINLEARNING = "BuiltInLearning";
    public static final String EXTERNALLEARNING = "ExternalLearning";
}
