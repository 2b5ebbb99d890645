/*
 * Sends one fixed command sequence to a servo from the command line, handing Serial a bare
 * PApplet.
 */
import processing.core.PApplet;
import processing.serial.Serial;
import telnotec.XH430;

// Does a sketch's part: opens the port named by the first argument and moves servo 1 to 90 degrees.
public class XH430Example {
  public static void main(String[] args) {
    // args[0] must hold the port name; the link runs at 57600 baud.
    Serial port = new Serial(new PApplet(), args[0], 57600);
    System.out.println(XH430.version());
    XH430 servo = new XH430(port, 1);
    servo.setTorque(true);
    servo.setLED(true);
    servo.setGoalPosition(XH430.degreesToPosition(90));
    // Closes the port once every packet is written.
    port.stop();
  }
}
