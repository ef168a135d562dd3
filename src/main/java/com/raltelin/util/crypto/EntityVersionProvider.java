package com.raltelin.util.crypto;

/**
 * This interface allows for a request to obtain version information of an
 * entity.
 */
public interface EntityVersionProvider
{

  /**
   * Returns the latest client improvement revision which is allowed to
   * access data at this entity. This revision determines the client side
   * improvements that the client code must support in order to connect to the
   * server.
   *
   * @return the client version of which the client's code revision must be at
   *         least this number.
   */
  int getLatestImprovementRevision();

  /**
   * Returns the latest client improvement version which is allowed to access
   * data at this entity. This version determines the client side
   * improvements that the client code must support in order to connect to the
   * server.
   *
   * @return the client version of which the client's code version must be at
   *         least this number.
   */
  String getLatestImprovementVersion();

  /**
   * The minimum required client revision needed to connect to the server.
   *
   * @return the minimum required client revision number.
   */
  int getMinimumClientRevision();

  /**
   * The minimum required client version needed to connect to the server.
   *
   * @return the minimum required client version number.
   */
  String getMinimumClientVersion();
}
