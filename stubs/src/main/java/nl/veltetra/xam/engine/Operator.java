package nl.veltetra.xam.engine;

/**
 * Stand-in for the dataset host's operator of an operation; the operations here support none.
 */
public interface Operator {
}
