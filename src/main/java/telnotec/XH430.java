/*
 * Builds fixed-layout binary command packets for a servo and writes them to a Processing serial
 * port. Each instance keeps three mutable byte-array templates, for LED, torque and goal position.
 * setId stamps the servo ID into byte 4 of all three, and the constructor calls it so that every
 * packet carries an ID before the first send. Each setter patches its parameter bytes, computes a
 * table-driven CRC-16 over every byte before the checksum, stores the CRC low byte first in the
 * last two bytes, and writes the whole array.
 */
package telnotec;

import processing.core.PApplet;
import processing.serial.Serial;

public class XH430 {
  public static final String VERSION = "0.0.1";

  // lookup table for CRC-16, polynomial 0x8005
  private static final short[] CRC_TABLE = {
          0x0000, (short) 0x8005, (short) 0x800F, 0x000A, (short) 0x801B, 0x001E, 0x0014, (short) 0x8011,
          (short) 0x8033, 0x0036, 0x003C, (short) 0x8039, 0x0028, (short) 0x802D, (short) 0x8027, 0x0022,
          (short) 0x8063, 0x0066, 0x006C, (short) 0x8069, 0x0078, (short) 0x807D, (short) 0x8077, 0x0072,
          0x0050, (short) 0x8055, (short) 0x805F, 0x005A, (short) 0x804B, 0x004E, 0x0044, (short) 0x8041,
          (short) 0x80C3, 0x00C6, 0x00CC, (short) 0x80C9, 0x00D8, (short) 0x80DD, (short) 0x80D7, 0x00D2,
          0x00F0, (short) 0x80F5, (short) 0x80FF, 0x00FA, (short) 0x80EB, 0x00EE, 0x00E4, (short) 0x80E1,
          0x00A0, (short) 0x80A5, (short) 0x80AF, 0x00AA, (short) 0x80BB, 0x00BE, 0x00B4, (short) 0x80B1,
          (short) 0x8093, 0x0096, 0x009C, (short) 0x8099, 0x0088, (short) 0x808D, (short) 0x8087, 0x0082,
          (short) 0x8183, 0x0186, 0x018C, (short) 0x8189, 0x0198, (short) 0x819D, (short) 0x8197, 0x0192,
          0x01B0, (short) 0x81B5, (short) 0x81BF, 0x01BA, (short) 0x81AB, 0x01AE, 0x01A4, (short) 0x81A1,
          0x01E0, (short) 0x81E5, (short) 0x81EF, 0x01EA, (short) 0x81FB, 0x01FE, 0x01F4, (short) 0x81F1,
          (short) 0x81D3, 0x01D6, 0x01DC, (short) 0x81D9, 0x01C8, (short) 0x81CD, (short) 0x81C7, 0x01C2,
          0x0140, (short) 0x8145, (short) 0x814F, 0x014A, (short) 0x815B, 0x015E, 0x0154, (short) 0x8151,
          (short) 0x8173, 0x0176, 0x017C, (short) 0x8179, 0x0168, (short) 0x816D, (short) 0x8167, 0x0162,
          (short) 0x8123, 0x0126, 0x012C, (short) 0x8129, 0x0138, (short) 0x813D, (short) 0x8137, 0x0132,
          0x0110, (short) 0x8115, (short) 0x811F, 0x011A, (short) 0x810B, 0x010E, 0x0104, (short) 0x8101,
          (short) 0x8303, 0x0306, 0x030C, (short) 0x8309, 0x0318, (short) 0x831D, (short) 0x8317, 0x0312,
          0x0330, (short) 0x8335, (short) 0x833F, 0x033A, (short) 0x832B, 0x032E, 0x0324, (short) 0x8321,
          0x0360, (short) 0x8365, (short) 0x836F, 0x036A, (short) 0x837B, 0x037E, 0x0374, (short) 0x8371,
          (short) 0x8353, 0x0356, 0x035C, (short) 0x8359, 0x0348, (short) 0x834D, (short) 0x8347, 0x0342,
          0x03C0, (short) 0x83C5, (short) 0x83CF, 0x03CA, (short) 0x83DB, 0x03DE, 0x03D4, (short) 0x83D1,
          (short) 0x83F3, 0x03F6, 0x03FC, (short) 0x83F9, 0x03E8, (short) 0x83ED, (short) 0x83E7, 0x03E2,
          (short) 0x83A3, 0x03A6, 0x03AC, (short) 0x83A9, 0x03B8, (short) 0x83BD, (short) 0x83B7, 0x03B2,
          0x0390, (short) 0x8395, (short) 0x839F, 0x039A, (short) 0x838B, 0x038E, 0x0384, (short) 0x8381,
          0x0280, (short) 0x8285, (short) 0x828F, 0x028A, (short) 0x829B, 0x029E, 0x0294, (short) 0x8291,
          (short) 0x82B3, 0x02B6, 0x02BC, (short) 0x82B9, 0x02A8, (short) 0x82AD, (short) 0x82A7, 0x02A2,
          (short) 0x82E3, 0x02E6, 0x02EC, (short) 0x82E9, 0x02F8, (short) 0x82FD, (short) 0x82F7, 0x02F2,
          0x02D0, (short) 0x82D5, (short) 0x82DF, 0x02DA, (short) 0x82CB, 0x02CE, 0x02C4, (short) 0x82C1,
          (short) 0x8243, 0x0246, 0x024C, (short) 0x8249, 0x0258, (short) 0x825D, (short) 0x8257, 0x0252,
          0x0270, (short) 0x8275, (short) 0x827F, 0x027A, (short) 0x826B, 0x026E, 0x0264, (short) 0x8261,
          0x0220, (short) 0x8225, (short) 0x822F, 0x022A, (short) 0x823B, 0x023E, 0x0234, (short) 0x8231,
          (short) 0x8213, 0x0216, 0x021C, (short) 0x8219, 0x0208, (short) 0x820D, (short) 0x8207, 0x0202
  };

  /**
   * May be null, in which case every setter prints to stderr instead of writing.
   */
  private Serial port;
  /**
   * After setId this holds 1 to 252 or 254.
   */
  private int id; //0x01 default


  /**
   * Position goes little-endian into bytes 10 to 13, with bytes 12 and 13 staying zero because the
   * value is clamped to 4095. The CRC of bytes 0 to 13 fills bytes 14 and 15.
   */
  private byte[] packetGoalPosition = {

          (byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0x00, 0x01, 0x09, 0x00, 0x03, 0x74, 0x00, (byte) 0xFF, 0x07, 0x00,
          0x00, (byte) 0xCC, (byte) 0xCC
  };
  /**
   * Byte 10 holds the on/off flag, and the CRC placeholders in bytes 11 and 12 are overwritten
   * before each send.
   */
  private byte[] packetTorque = {

          (byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0x00, 0x01, 0x06, 0x00, 0x03, 0x40, 0x00, 0x01, (byte) 0xCC, (byte) 0xCC
  };


  /**
   * Same layout as packetTorque: byte 10 is the flag and bytes 11 and 12 are the CRC.
   */
  private byte[] packetLED = {

          (byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0x00, 0x01, 0x06, 0x00, 0x03, 0x41, 0x00, 0x01, (byte) 0xCC, (byte) 0xCC
  };


  public XH430(Serial port, int id) {
    this.port = port;
    this.setId(id);
  }

  public void setLED(boolean on) {
    packetLED[10] = (byte) (on ? 1 : 0);
    // The checksum covers bytes 0 to 10, everything before the CRC, starting from an accumulator
    // of 0.
    short crc = update_crc((short) 0, packetLED, 11);
    packetLED[11] = loByte(crc);
    packetLED[12] = hiByte(crc);
    if (port != null) {
      port.write(packetLED);
    } else {
      System.err.println("serial port not initialized, ignoring instruction");
    }

  }

  public void setTorque(boolean on) {
    packetTorque[10] = (byte) (on ? 1 : 0);
    short crc = update_crc((short) 0, packetTorque, 11);
    packetTorque[11] = loByte(crc);
    packetTorque[12] = hiByte(crc);
    if (port != null) {
      port.write(packetTorque);
    } else {
      System.err.println("serial port not initialized, ignoring instruction");
    }

  }

  public void setGoalPosition(int position) {
    // The clamp keeps the value within two bytes, so 5000 becomes 4095 (0x0FFF), giving byte 10 =
    // 0xFF and byte 11 = 0x0F.
    position = PApplet.constrain(position, 0, 4095);
    packetGoalPosition[10] = loByte(position);
    packetGoalPosition[11] = hiByte(position);
    short crc = update_crc((short) 0, packetGoalPosition, 14);
    packetGoalPosition[14] = loByte(crc);
    packetGoalPosition[15] = hiByte(crc);
    if (port != null) {
      port.write(packetGoalPosition);
    } else {
      System.err.println("serial port not initialized, ignoring instruction");
    }

  }

  //map values from 0 to 180 to the spec 1024 - 3071
  public static int degreesToPosition(float angle) {
    angle = PApplet.constrain(angle, 0, 180);
    // The target range is reversed, so 0 maps to 3071 and 180 to 1024. For 90, 3071 - 1023.5 gives
    // 2047.5, and the int cast truncates it to 2047.
    int position = (int) PApplet.map(angle, 0, 180, 0x0BFF, 0x0400);//invert
    // Re-clamping keeps float rounding from leaving the 1024 to 3071 range.
    return PApplet.constrain(position, 0x0400, 0x0BFF);

  }


  private byte hiByte(int word) {
    // The shift binds tighter than the mask, so this takes bits 8 to 15. Negative shorts, such as
    // a CRC above 0x7FFF, still yield the right byte.
    return (byte) (word >> 8 & 0xFF);
  }

  private byte loByte(int word) {
    return (byte) (word & 0xFF);
  }

  // CRC-16, polynomial 0x8005, table driven


  private short update_crc(short crc_accum, byte[] data_blk_ptr, int data_blk_size) {
    int j;

    int i = 0;
    for (j = 0; j < data_blk_size; j++) {
      // The mask is needed because both the byte and the shifted short sign-extend. For example,
      // with crc 0 and data byte 0xFF (-1), 0 ^ -1 masks to 255.
      i = ((crc_accum >> 8 ^ data_blk_ptr[j]) & 0xFF);
      // The short cast drops the bits shifted above 16.
      crc_accum = (short) ((crc_accum << 8) ^ CRC_TABLE[i]);
    }
    return crc_accum;
  }


  public int getId() {
    return id;
  }

  /**
   * ID: Unique ID number which can
   * differentiate each Telnotec on the same communication line
   * Range: 1~252, or 254 for broadcast
   * Invalid values fall back to 1
   *
   * @param id the servo ID
   */
  public void setId(int id) {
    // IDs outside 1 to 252 other than 254, such as 0 or 253, fall back to 1.
    if (id < 1 || id > 252) {
      // 1 is default id
      // 254 is broadcast id
      if (id == 254) {
        System.out.println("Warning! Careful using broadcast ID!\nDouble check this won't break anything physically");
        this.id = 254;
      } else {
        System.err.println("invalid id: " + id + "\nvalid are are between 1 and 252!\ndefaulting to 1");
        this.id = 1;
      }
    } else {
      this.id = id;
    }
    // All three templates are updated so that every later send targets the new ID. 254 casts to
    // the byte pattern 0xFE.
    packetLED[4] = (byte) this.id;
    packetTorque[4] = (byte) this.id;
    packetGoalPosition[4] = (byte) this.id;
  }


  public static String version() {
    return VERSION;
  }


}
