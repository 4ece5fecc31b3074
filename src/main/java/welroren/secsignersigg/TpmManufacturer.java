package welroren.secsignersigg;

/**
 * TPM manufacturers by their TCG vendor id, as an attestation certificate names them
 * ("id:" and the hex of the four id bytes).
 */
public enum TpmManufacturer {
  AMD("id:414D4400"),
  ATMEL("id:41544D4C"),
  BROADCOM("id:4252434D"),
  CISCO("id:4353434F"),
  FLYSLICE("id:464C5953"),
  FUZHOU_ROCKCHIP("id:524F4343"),
  GOOGLE("id:474F4F47"),
  HPE("id:48504500"),
  HUAWEI("id:48495349"),
  IBM("id:49424D00"),
  INFINEON("id:49465800"),
  INTEL("id:494E5443"),
  LENOVO("id:4C454E00"),
  MICROSOFT("id:4D534654"),
  NATIONAL_SEMICONDUCTOR("id:4E534D20"),
  NATIONZ("id:4E545A00"),
  NUVOTON("id:4E544300"),
  QUALCOMM("id:51434F4D"),
  SAMSUNG("id:534D534E"),
  SINOSUN("id:534E5300"),
  SMSC("id:534D5343"),
  ST_MICROELECTRONICS("id:53544D20"),
  TEXAS_INSTRUMENTS("id:54584E00"),
  WINBOND("id:57454300"),
  FIDO_CONFORMANCE("id:FFFFF1D0");

  private final String id;

  TpmManufacturer(String id) {
    this.id = id;
  }

  /** The manufacturer of the id (case of the hex digits ignored); null for an unknown id. */
  public static TpmManufacturer fromId(String id) {
    for (TpmManufacturer manufacturer : values()) {
      if (manufacturer.id.equalsIgnoreCase(id)) {
        return manufacturer;
      }
    }
    return null;
  }
}
