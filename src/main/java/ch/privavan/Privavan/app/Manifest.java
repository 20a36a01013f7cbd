package ch.privavan.Privavan.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="ch.privavan.Privavan.app.permission.C2D_MESSAGE";
    /**
     * MAPS_RECEIVE sits under ch.privavan.Privavan, while C2D_MESSAGE sits under ch.privavan.Privavan.app.
     */
    public static final String MAPS_RECEIVE="ch.privavan.Privavan.permission.MAPS_RECEIVE";
  }
}
