package welroren.secsignersigg;

/**
 * The types of PDF signature annotations (SigAnnotation.TypeId): 24 is the initials annotation;
 * the portal's types are 1000 more.
 */
public final class AnnotationTypes {

  private AnnotationTypes() {
  }

  public static boolean isInitialsType(Long typeId) {
    return typeId != null && typeId % 1000 == 24;
  }
}
