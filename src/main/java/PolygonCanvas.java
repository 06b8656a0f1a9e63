/*
 * Draws a regular polygon or star polygon, numerator points joined every denominator-th point, as
 * a closed chain of lines in a white bordered panel; setPolygon checks and stores the shape,
 * setEnabled switches the stroke to a light grey, and each paint recomputes every vertex from the
 * current size.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

public class PolygonCanvas extends JPanel {

	//***************
	//  data members
	//***************

	public static final Color disabledColor = new Color(224, 224, 224);

	private int numerator = 3;
	private int denominator = 1;
	private boolean bRotate = false;

	private boolean bEnabled = true;

	//***************
	//  setPolygon()
	//***************

	public void setPolygon(int numerator, int denominator, boolean bRotate) {

		if (numerator < 3) {
			throw new IllegalArgumentException("numerator");
		}

		// Denominator must lie from 1 to numerator/2; numerator 5 allows 1 (pentagon) or 2
		// (five-pointed star).
		if (denominator < 1 || denominator > numerator / 2) {
			throw new IllegalArgumentException("denominator");
		}

		this.numerator = numerator;
		this.denominator = denominator;
		this.bRotate = bRotate;

		repaint();
	}

	//***************(Component)*****
	//  setEnabled()
	//***************

	public void setEnabled(boolean bEnabled) {

		this.bEnabled = bEnabled;
		repaint();
	}

	//***************(Component)*****
	//  update
	//***************

	public void update(Graphics g) {
		paint(g);
	}


	//***************(Component)*****
	//  paint
	//***************

	public void paint(Graphics g) {

		Dimension myDim = getSize();

		// clear out the prev stuff

		g.setColor(Color.white);
		g.fillRect(0, 0, myDim.width, myDim.height);

		g.setColor(Color.black);
		g.drawRect(0, 0, myDim.width - 1, myDim.height - 1);

		g.setColor((bEnabled ? Color.black : disabledColor));

		// A third of the shorter side keeps the figure well inside the border.
		int radius = Math.min(myDim.width, myDim.height) / 3;
		int myX = myDim.width / 2;
		int myY = myDim.height / 2;

		// Rotating turns the figure by half a vertex step, pi/numerator.
		double rotRads = (bRotate ? Math.PI / numerator : 0);

		// Starting from the point for ii = numerator-1 makes the first line drawn close the loop.
		double radAngle = rotRads + (2 * Math.PI) *
			(numerator - 1) * denominator / numerator;

		int xNew = myX + ((int) Math.floor(radius * Math.cos(radAngle)));
		// Subtracted because screen y grows downward.
		int yNew = myY - ((int) Math.floor(radius * Math.sin(radAngle)));

		int xOld, yOld;

		for (int ii = 0; ii < numerator; ii++) {

			xOld = xNew;
			yOld = yNew;

			// For 5 and 2, each step advances 144 degrees, visiting every second point.
			radAngle = rotRads + (2 * Math.PI) *
				denominator * ii / numerator;

			xNew = myX + ((int) Math.floor(radius * Math.cos(radAngle)));
			yNew = myY - ((int) Math.floor(radius * Math.sin(radAngle)));

			g.drawLine(xOld, yOld, xNew, yNew);
		}
	}
}
