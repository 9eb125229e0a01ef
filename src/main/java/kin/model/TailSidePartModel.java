package kin.model;

/**
 * A TailSidePart is a part of a subtree-structure which can be attached to a fix-side-part
 * It can either be a component or a T-connector
 */

public interface TailSidePartModel
 {
 }
