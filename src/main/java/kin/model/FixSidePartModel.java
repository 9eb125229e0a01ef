package kin.model;

/**
 * A class that implements this interface may be referred as an
 * end to one connection point of a ComponentModel.
 */
public interface FixSidePartModel {

}
