package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.cardsim.CardOsSimCard;
import welroren.cardsim.DTrustSimCard;
import welroren.cardsim.GematikSimCard;
import welroren.cardsim.NpaSimCard;
import welroren.cardsim.SimulatedCard;
import welroren.cardsim.SimulatedCardProvider;
import welroren.cardsim.SimulatedReaders;

class SmartCardTest {

  @BeforeAll
  static void provider() {
    System.setProperty(CardReaderFactory.PROVIDER_PROPERTY, SimulatedCardProvider.class.getName());
  }

  /** Inserts the card into the reader and returns the driver the session opens for it. */
  static CardChannel open(SimulatedCard card, boolean comfort, String can) throws Exception {
    String reader = comfort ? "Comfort reader" : "Basic reader";
    SimulatedReaders.reader(reader, comfort).insert(card);
    CardChannel[] opened = new CardChannel[1];
    CardSession session = new CardSession(new CardReaderFactory(), reader, false, new CardEventListener() {
      @Override
      public void onCardInserted(CardChannel inserted, PinListener pinListener, Connection con) {
        opened[0] = inserted;
      }

      @Override
      public void onCardRemoved() {
      }
    }, null, new ReaderOptions(can), null, true, new StorageOptions(), null);
    session.connect(true);
    return opened[0];
  }

  static byte[] number(int b4, int b5) {
    return new byte[] {0x02, 0x76, 0x00, 0x01, (byte) b4, (byte) b5, 0x01, 0x02, 0x03, 0x04};
  }

  @Test
  void eachCardOpensAsItsDriver() throws Exception {
    assertInstanceOf(CardOsPin.class, open(new CardOsSimCard("1234"), false, null));
    assertEquals(DTrustV41Card.class, open(new DTrustSimCard("D-TRUST Card 4.1 Std. RSA 2cc", number(0x11, 0x6A), false, false,
        "123456", null), false, null).getClass());
    assertEquals(DTrustV41MultiCard.class, open(new DTrustSimCard("D-TRUST Card 4.1 Multi ECC", number(0x11, 0x70), false,
        true, "123456", null), false, null).getClass());
    assertEquals(DTrustV51Card.class, open(new DTrustSimCard("D-TRUST Card 5.1 Std. RSA 2cc", number(0x12, 0x10), true,
        false, "123456", "12345"), true, null).getClass());
    assertEquals(DTrustV51M100Card.class, open(new DTrustSimCard("D-TRUST Card 5.1 M100 ECC 2cc", number(0x12, 0x10), true,
        true, "123456", "12345"), true, null).getClass());
    assertEquals(GematikCard.class, open(new GematikSimCard("111111", "222222", false, "12345678", 1), false, null).getClass());
    assertEquals(NpaCard.class, open(new NpaSimCard("123456", "654321", "1234567890", "112233"), true, "123456").getClass());
  }
}
