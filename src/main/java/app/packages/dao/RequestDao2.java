package app.packages.dao;

import app.model.BaseDao2;

/**
 * Declares no members of its own; everything comes from BaseDao2.
 */
public interface RequestDao2 extends BaseDao2 {
}
