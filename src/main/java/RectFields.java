/*
 * Builds and runs one indexed row of Swing controls that edits two fraction-plus-rotate entries
 * and an optional permutation, and turns them into a formula fragment such as "{5/2r}x{4} p2143".
 * The public setters (setPolygon, setPermut, setActive, addToPanel) raise bDisableListener while
 * they change components, so the Swing events that those changes fire never reach the outside
 * listener. User edits come in through the handlers, which route through the same setters and then
 * call notifyListener with the row index. The constructor attaches listeners last, so building and
 * initialising the components triggers no handler.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RectFields {

    /**
     * Index 0 is the blank "no permutation" entry and the other 23 entries are every ordering of
     * 1234 except the identity. cboPermute items and permutIndex use these same positions.
     */
    public final static String permutItems[] = { "    ", "1243", "1324", "1342", "1423", "1432", "2134", "2143", "2314", "2341", "2413", "2431",
                    "3124", "3142", "3214", "3241", "3412", "3421", "4123", "4132", "4213", "4231", "4312", "4321" };

    /**
     * Preferred size shared by both preview canvases.
     */
    private final static Dimension canvasSize = new Dimension(40, 40);

    private int index;
    private RectFrame.IFieldListener listener;
    private Integer numeratorValues[];
    /**
     * While true, notifyListener does nothing. Each setter saves the old value and restores it in
     * finally, so a nested call (a handler calling setPolygon) puts back the outer caller's state
     * rather than clearing it.
     */
    private boolean bDisableListener;
    /**
     * Measured once on the first setSpinnerFont call and then applied to all four spinners, so
     * they share one width.
     */
    private Dimension spinnerPrefSize;
    private JLabel indexLabel;
    private JCheckBox cbActive;
    private JSpinner spinNumerator1;
    private JSpinner spinDenominator1;
    private PolygonCanvas canvas1;
    private JCheckBox cbRotate1;
    private JSpinner spinNumerator2;
    private JSpinner spinDenominator2;
    private PolygonCanvas canvas2;
    private JCheckBox cbRotate2;
    private JComboBox cboPermute;
    private JLabel braceLabel1L;
    private JLabel braceLabel1R;
    private JLabel braceLabel2L;
    private JLabel xLabel;
    private JLabel braceLabel2R;
    private JLabel divideLabel1;
    private JLabel divideLabel2;

    /**
     * Cached copy of the spinner and checkbox state, written only by setPolygon. appendToFormula
     * reads these fields, not the components.
     */
    private int numerator1, denominator1;
    private boolean bRotate1;
    private int numerator2, denominator2;
    private boolean bRotate2;
    /**
     * 0 means no permutation, otherwise a position in permutItems.
     */
    private int permutIndex;

    public RectFields(int index, RectFrame.IFieldListener listener, Font font, Font labelFont, Font braceFont) {
        this.index = index;
        this.listener = listener;
        // For example, a range of 3 to 12 gives 10 spinner choices, 3, 4 … 12, held as Integer so
        // they match the boxed values the spinners return.
        int count = RectParser.maxNumerator - RectParser.minNumerator + 1;
        // Numerators offered are minNumerator through maxNumerator.
        this.numeratorValues = new Integer[count];
        for (int i = 0; i < count; i++)
            this.numeratorValues[i] = i + RectParser.minNumerator;
        createAllComponents(font);
        setAllFonts(font, labelFont, braceFont);
        setAllOpaque(false);
        // numerator1 starts at the int default 0, so passing 3 counts as a change and loads the
        // allowed-denominator list before the denominator 1 is set. SpinnerListModel rejects
        // values that are not in its list, so 3 must be in range and 1 must be among the
        // denominators allowed for 3.
        setPolygon(0, 3, 1, false);
        setPolygon(1, 3, 1, false);
        // this also sets the enabled states for edit controls
        setActive(false, true);
        setPermut(null); // none
        addAllListeners();
    }

    /**
     * Index 0 updates the first entry and index 1 the second; any other index throws. The fields
     * are assigned before the components, because each setValue fires the spinner listeners, which
     * re-enter this method and read numerator1 or numerator2. The denominator list is rebuilt only
     * when the numerator changes, and this happens before the denominator is set, so the new value
     * is looked up in the new list.
     */
    public void setPolygon(int index, int numerator, int denominator, boolean bRotate) {
        boolean bSavedDisableListener = bDisableListener;
        bDisableListener = true;
        try {
            boolean bChangeNumerator = false;
            switch (index) {
                case 0:
                    if (numerator != this.numerator1)
                        bChangeNumerator = true;
                    this.numerator1 = numerator;
                    this.denominator1 = denominator;
                    this.bRotate1 = bRotate;
                    if (bChangeNumerator) {
                        spinNumerator1.setValue(numerator);
                        resetDenominatorSpinnerModel(spinDenominator1, numerator);
                    }
                    spinDenominator1.setValue(denominator);
                    canvas1.setPolygon(numerator, denominator, bRotate);
                    cbRotate1.setSelected(bRotate);
                    break;
                case 1:
                    if (numerator != this.numerator2)
                        bChangeNumerator = true;
                    this.numerator2 = numerator;
                    this.denominator2 = denominator;
                    this.bRotate2 = bRotate;
                    if (bChangeNumerator) {
                        spinNumerator2.setValue(numerator);
                        resetDenominatorSpinnerModel(spinDenominator2, numerator);
                    }
                    spinDenominator2.setValue(denominator);
                    canvas2.setPolygon(numerator, denominator, bRotate);
                    cbRotate2.setSelected(bRotate);
                    break;
                default:
                    throw new IllegalArgumentException("index");

            }
        } finally {
            bDisableListener = bSavedDisableListener;
        }
    }

    /**
     * null, "", the blank entry and the identity "1234" all map to index 0. Any other string is
     * searched from index 1 and must match an entry exactly, with no trailing space. For example,
     * "2143" gives index 7, and "1111" throws IllegalArgumentException.
     */
    public void setPermut(String permut) {
        boolean bSavedDisableListener = bDisableListener;
        bDisableListener = true;
        try {
            int permutIndex = -1;
            if (permut != null && !permut.equals("") && !permut.equals("    ") && !permut.equals("1234")) {
                for (int i = 1; i < permutItems.length; i++) {
                    if (permutItems[i].equals(permut)) {
                        permutIndex = i;
                        break;
                    }
                }
                if (permutIndex < 0)
                    throw new IllegalArgumentException("permut");
            } else {
                permutIndex = 0;
            }
            this.permutIndex = permutIndex;
            // This fires the combo's action event, and handleComboItemChanged writes the same
            // index again. The raised flag keeps that event from being reported.
            cboPermute.setSelectedIndex(permutIndex);
        } finally {
            bDisableListener = bSavedDisableListener;
        }
    }

    private void createAllComponents(Font font) {
        // The label shows the row number one-based, so row index 0 reads "1:".
        indexLabel = new JLabel(String.valueOf(index + 1) + ":");

        cbActive = new JCheckBox();

        spinNumerator1 = new JSpinner(new SpinnerListModel(numeratorValues));
        setSpinnerNonEditable(spinNumerator1);

        // Starts with an empty default model. The constructor's setPolygon calls replace its list
        // with the denominators allowed for the numerator.
        spinDenominator1 = new JSpinner(new SpinnerListModel());
        setSpinnerNonEditable(spinDenominator1);

        canvas1 = new PolygonCanvas();
        canvas1.setPreferredSize(canvasSize);

        cbRotate1 = new JCheckBox("Rotate");

        spinNumerator2 = new JSpinner(new SpinnerListModel(numeratorValues));
        setSpinnerNonEditable(spinNumerator2);

        spinDenominator2 = new JSpinner(new SpinnerListModel());
        setSpinnerNonEditable(spinDenominator2);

        canvas2 = new PolygonCanvas();
        canvas2.setPreferredSize(canvasSize);

        cbRotate2 = new JCheckBox("Rotate");

        cboPermute = new JComboBox();
        for (int i = 0; i < permutItems.length; i++)
            cboPermute.addItem(permutItems[i] + " ");

        braceLabel1L = new JLabel("{");
        braceLabel1R = new JLabel("}");
        braceLabel2L = new JLabel("{");
        xLabel = new JLabel("x");
        braceLabel2R = new JLabel("}");
        divideLabel1 = new JLabel("/");
        divideLabel2 = new JLabel("/");
    }

    /**
     * Boxes the allowed denominators as Integer so that the setValue calls in setPolygon and the
     * (Integer) casts in handleSpinnerChange work on the same type.
     */
    private void resetDenominatorSpinnerModel(JSpinner spin, int numerator) {
        int[] allowed = RectParser.findAllowedDenominators(numerator);
        Integer[] allowedI = new Integer[allowed.length];
        for (int i = 0; i < allowed.length; i++)
            allowedI[i] = Integer.valueOf(allowed[i]);
        List items = Arrays.asList(allowedI);
        ((SpinnerListModel) spin.getModel()).setList(items);
    }

    private void setAllFonts(Font font, Font labelFont, Font braceFont) {
        indexLabel.setFont(labelFont);
        cbActive.setFont(labelFont);
        setSpinnerFont(spinNumerator1, font);
        setSpinnerFont(spinDenominator1, font);
        cbRotate1.setFont(font);
        setSpinnerFont(spinNumerator2, font);
        setSpinnerFont(spinDenominator2, font);
        cbRotate2.setFont(font);
        cboPermute.setFont(font);
        braceLabel1L.setFont(braceFont);
        braceLabel1R.setFont(braceFont);
        braceLabel2L.setFont(braceFont);
        xLabel.setFont(labelFont);
        braceLabel2R.setFont(braceFont);
        divideLabel1.setFont(braceFont);
        divideLabel2.setFont(braceFont);
    }

    private void setAllOpaque(boolean bOpaque) {
        indexLabel.setOpaque(bOpaque);
        cbActive.setOpaque(bOpaque);
        spinNumerator1.setOpaque(bOpaque);
        spinDenominator1.setOpaque(bOpaque);
        cbRotate1.setOpaque(bOpaque);
        spinNumerator2.setOpaque(bOpaque);
        spinDenominator2.setOpaque(bOpaque);
        cbRotate2.setOpaque(bOpaque);
        cboPermute.setOpaque(bOpaque);
        braceLabel1L.setOpaque(bOpaque);
        braceLabel1R.setOpaque(bOpaque);
        braceLabel2L.setOpaque(bOpaque);
        xLabel.setOpaque(bOpaque);
        braceLabel2R.setOpaque(bOpaque);
        divideLabel1.setOpaque(bOpaque);
        divideLabel2.setOpaque(bOpaque);
    }

    /**
     * The first call swaps in a one-item model holding 99, records the spinner's preferred size at
     * this font, then restores the real model. Every spinner then gets that fixed size, so widths
     * stay the same whatever their lists contain.
     */
    private void setSpinnerFont(JSpinner spin, Font font) {
        spin.setFont(font);
        if (spinnerPrefSize == null) {
            Integer[] items = { 99 };
            SpinnerModel model = spin.getModel();
            spin.setModel(new SpinnerListModel(items));
            spinnerPrefSize = spin.getPreferredSize();
            spin.setModel(model);
            // Each setModel gives the spinner a new editor, so it is made non-editable again.
            setSpinnerNonEditable(spin);
        }
        spin.setPreferredSize(spinnerPrefSize);
    }

    private void setSpinnerNonEditable(JSpinner spin) {
        // The cast relies on the spinner's default editor, which a JSpinner built on a
        // SpinnerListModel installs. With the text field read-only, values change only through the
        // arrow buttons.
        JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spin.getEditor();
        editor.getTextField().setEditable(false);
    }

    /**
     * With bForce the current state is taken as the opposite of bActive, so the update always
     * runs. The cbActive handler needs this because the checkbox has already toggled itself, and a
     * non-forced call would find no difference and skip. Without bForce, nothing is done when the
     * checkbox already matches.
     */
    public void setActive(boolean bActive, boolean bForce) {
        boolean bSavedDisableListener = bDisableListener;
        this.bDisableListener = true;
        try {
            boolean bCurrentlyActive;
            if (bForce)
                bCurrentlyActive = !bActive;
            else
                bCurrentlyActive = cbActive.isSelected();
            if (bCurrentlyActive != bActive) {
                this.cbActive.setSelected(bActive);
                this.spinNumerator1.setEnabled(bActive);
                this.spinDenominator1.setEnabled(bActive);
                this.canvas1.setEnabled(bActive);
                this.cbRotate1.setEnabled(bActive);
                this.spinNumerator2.setEnabled(bActive);
                this.spinDenominator2.setEnabled(bActive);
                this.canvas2.setEnabled(bActive);
                this.cbRotate2.setEnabled(bActive);
                this.cboPermute.setEnabled(bActive);
                // Labels are not enabled or disabled; they are greyed instead so the inactive row
                // still reads as one formula.
                Color foreColor = (bActive ? Color.black : Color.gray);
                this.braceLabel1L.setForeground(foreColor);
                this.braceLabel1R.setForeground(foreColor);
                this.braceLabel2L.setForeground(foreColor);
                this.xLabel.setForeground(foreColor);
                this.braceLabel2R.setForeground(foreColor);
                this.divideLabel1.setForeground(foreColor);
                this.divideLabel2.setForeground(foreColor);
            }
        } finally {
            bDisableListener = bSavedDisableListener;
        }
    }

    public boolean isActive() {
        return cbActive.isSelected();
    }

    /**
     * Adds the 18 components left to right in columns 0 to 17 of GridBag row indexY, in the same
     * order the formula text uses. Spacing comes only from left insets: gx_biggest works out to 8,
     * the same as gx_bigger, and 0 for the closing braces so they sit against the rotate
     * checkboxes.
     */
    public void addToPanel(JPanel panel, int indexY) {
        boolean bSavedDisableListener = bDisableListener;
        this.bDisableListener = true;
        try {
            int x = 0;
            int gx = 4;
            int gx_bigger = 8;
            int gx_biggest = gx * 2;
            panel.add(indexLabel, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gx, 0, 0),
                            0, 0));
            panel.add(cbActive, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, gx, 0, 0),
                            0, 0));
            panel.add(braceLabel1L, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gx, 0, 0),
                            0, 0));
            panel.add(spinNumerator1, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gx, 0, 0),
                            0, 0));
            panel.add(divideLabel1, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, gx_biggest,
                            0, 0), 0, 0));
            panel.add(spinDenominator1, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
                            gx_bigger, 0, 0), 0, 0));
            panel.add(canvas1, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, gx_bigger, 0,
                            0), 0, 0));
            panel.add(cbRotate1, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, gx_biggest, 0,
                            0), 0, 0));
            panel.add(braceLabel1R, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                            0));
            panel.add(xLabel, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, gx_bigger, 0,
                            0), 0, 0));
            panel.add(braceLabel2L, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gx_bigger, 0,
                            0), 0, 0));
            panel.add(spinNumerator2, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, gx, 0, 0),
                            0, 0));
            panel.add(divideLabel2, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
                            gx_biggest, 0, 0), 0, 0));
            panel.add(spinDenominator2, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,
                            gx_bigger, 0, 0), 0, 0));
            panel.add(canvas2, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, gx, 0, 0), 0,
                            0));
            panel.add(cbRotate2, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, gx_biggest, 0,
                            0), 0, 0));
            panel.add(braceLabel2R, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                            0));
            panel.add(cboPermute, new GridBagConstraints(x++, indexY, 1, 1, 0.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, gx_bigger, 0,
                            gx), 0, 0));
        } finally {
            this.bDisableListener = bSavedDisableListener;
        }
    }

    /**
     * One listener of each kind is shared by all matching controls, and the handlers tell the
     * controls apart by event source.
     */
    private void addAllListeners() {
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                handleCheckBoxItemChanged(e);
            }

        };

        ActionListener comboListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                handleComboItemChanged(e);
            }

        };

        ChangeListener changeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                handleSpinnerChange(e);
            }

        };

        cbActive.addActionListener(actionListener);
        cbRotate1.addActionListener(actionListener);
        cbRotate2.addActionListener(actionListener);

        cboPermute.addActionListener(comboListener);

        spinNumerator1.addChangeListener(changeListener);
        spinDenominator1.addChangeListener(changeListener);
        spinNumerator2.addChangeListener(changeListener);
        spinDenominator2.addChangeListener(changeListener);

    }

    /**
     * Changing a numerator resets that entry's denominator to 1 and keeps its rotate flag.
     * Changing a denominator keeps the cached numerator. The event source is compared by identity
     * against the four spinners.
     */
    private void handleSpinnerChange(ChangeEvent e) {
        Object source = e.getSource();
        if (source == spinNumerator1) {
            // When this runs because setPolygon set a spinner itself, bDisableListener is already
            // true, so the nested setPolygon and notifyListener report nothing.
            setPolygon(0, (Integer) spinNumerator1.getValue(), 1, bRotate1);
            notifyListener();
        } else if (source == spinDenominator1) {
            setPolygon(0, numerator1, ((Integer) spinDenominator1.getValue()).intValue(), bRotate1);
            notifyListener();
        } else if (source == spinNumerator2) {
            setPolygon(1, (Integer) spinNumerator2.getValue(), 1, bRotate2);
            notifyListener();
        } else if (source == spinDenominator2) {
            setPolygon(1, numerator2, ((Integer) spinDenominator2.getValue()).intValue(), bRotate2);
            notifyListener();
        }
    }

    /**
     * The listener only learns which row changed. It has to read the new state back, for example
     * through isActive or appendToFormula.
     */
    private void notifyListener() {
        if (!bDisableListener)
            listener.notify(index);
    }

    private void handleCheckBoxItemChanged(ActionEvent e) {
        Object source = e.getSource();
        if (source == cbActive) {
            // Forced, because cbActive already shows the new state.
            setActive(cbActive.isSelected(), true);
            notifyListener();
        } else if (source == cbRotate1) {
            setPolygon(0, numerator1, denominator1, cbRotate1.isSelected());
            notifyListener();
        } else if (source == cbRotate2) {
            setPolygon(1, numerator2, denominator2, cbRotate2.isSelected());
            notifyListener();
        }
    }

    private void handleComboItemChanged(ActionEvent e) {
        if (e.getSource() == cboPermute) {
            // Reads the position straight from the combo, which matches the permutItems index.
            this.permutIndex = cboPermute.getSelectedIndex();
            notifyListener();
        }
    }

    /**
     * A denominator of 1 is left out, and an 'r' marks rotation. bAddSpaces only inserts a space
     * before the permutation part, which appears only when one is selected. For example, 5/2
     * rotated, 4/1 unrotated and permutIndex 7 with spaces give "{5/2r}x{4} p2143", or
     * "{5/2r}x{4}" when permutIndex is 0.
     */
    public void appendToFormula(StringBuilder sb, boolean bAddSpaces) {
        sb.append('{');
        sb.append(numerator1);
        if (denominator1 > 1) {
            sb.append('/');
            sb.append(denominator1);
        }
        if (bRotate1)
            sb.append('r');
        sb.append("}x{");
        sb.append(numerator2);
        if (denominator2 > 1) {
            sb.append('/');
                        sb.append(denominator2);
        }
        if (bRotate2)
            sb.append('r');
        sb.append('}');
        if (permutIndex > 0) {
            if (bAddSpaces)
                sb.append(' ');
            sb.append('p');
            sb.append(permutItems[permutIndex]);
        }
    }
    
    private void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

}
