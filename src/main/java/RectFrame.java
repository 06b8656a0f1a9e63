/*
 * A Swing frame that lets the user settle on a rectangular product formula in three ways: typing
 * it into a text field, picking a predefined 3x1 entry from a combo box, or editing a column of
 * RectFields rows that build a 2x2 formula. Formulas reach the IRectListener through setFormula.
 * Typed formulas are checked by RectParser.validateFormula, and errors appear in a red message
 * field with a beep until the next edit or key press. A valid typed formula is pushed back into
 * the controls: a 2x2 one by parsing it with SyncListener filling the rows, a 3x1 one by selecting
 * its combo entry. The two Auto check boxes decide whether combo or row changes are sent at once
 * or wait for a Use button.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

//----------------------------------------
// Frame for selecting a rectangular product configuration
//----------------------------------------
public class RectFrame extends JFrame
{
    /**
     * regFont is used for buttons and midFont for labels, text fields, check boxes and combo
     * cells. bigFont is only handed on to the RectFields rows.
     */
    private Font regFont = new Font("Dialog", Font.BOLD, 18);
    private Font midFont = new Font("Dialog", Font.BOLD, 18);
    private Font bigFont = new Font("Dialog", Font.BOLD, 25);

    /**
     * Receives each formula sent from the Use buttons, the Go button or Enter, and the Auto
     * updates.
     */
    private IRectListener rectListener;
    
    private MyScrollPane scrollPane;
    
    /**
     * One row per polytope a formula can hold, indexed by polytope index. It is filled by
     * loadPolytopeComponents during build and is null before then. SyncListener and
     * updateFormulaFromFields both index into it.
     */
    private RectFields[] polytopeComponents;

    private JTextField txtFormula;
    private JButton btnGo;
    private JTextField txtMsg;
    /**
     * Its items are RectParser.Def3x1 objects. handleUse3x1Button and the renderer cast them back
     * to that type.
     */
    private JComboBox cbo3x1;
    private JCheckBox cbAuto3x1;
    private JButton btnUse3x1;
    private JCheckBox cbAuto2x2;
    private JButton btnUse2x2;

    /**
     * Used for validateFormula and parse. Type checks and 3x1 lookups go through RectParser's
     * static members.
     */
    private RectParser parser;
        
    /**
     * True while txtMsg shows a validation error. It lets the edit handlers clear the message once
     * instead of on every keystroke.
     */
    private boolean bHaveMsg;

    /**
     * One listener is shared by all RectFields rows. Each row reports its own index, which
     * handlePolytopeChange receives.
     */
    private IFieldListener fieldListener;

    /**
     * Reused for every parse, so its init must run before each one.
     */
    private SyncListener syncListener;
    
    //----------------------------------------
    public RectFrame(
        IRectListener rectListener,
        String formula)
    {
        this.rectListener = rectListener;

        parser = new RectParser();

        // Hiding instead of disposing keeps the frame and all its control state for a later call
        // to launchNewFrame.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            
        setBackground(HypercubeV2.bgColor);
        Container container = getContentPane();
        // The cast is guarded so the border is only set when the content pane really is a JPanel.
        if (container instanceof JPanel)
        {
            ((JPanel)container).setBorder(new EmptyBorder(4,4,4,4));
        }
        
        fieldListener = new IFieldListener()
        {
            public void notify(int index)
            {
                handlePolytopeChange(index);
            }
        };

        syncListener = new SyncListener();

        // build must come after fieldListener and syncListener exist, because
        // loadPolytopeComponents hands fieldListener to every row.
        build();
        
        // validateFormula returns null for a valid formula. An invalid or null formula leaves the
        // field empty and shows no message. For a 3x1 formula, selecting its combo entry fires the
        // combo's action handler, which passes the code to rectListener while Auto is checked, as
        // it is by default.
        if (formula != null)
        {
            String result = parser.validateFormula(formula);
            if (result == null)
            {
                txtFormula.setText(formula);
                syncFieldsWithFormula(formula);
            }
        }
    }

    //========================================
    // public interface methods
    //====================-===================

    //----------------------------------------
    public void launchNewFrame()
    {
        setTitle("Rectangular Product Picker");
        // Making the frame displayable before it is shown lets getPreferredSize be measured for
        // the real layout.
        this.addNotify();
        Dimension size = this.getPreferredSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        
        // The height is capped at half the screen, and the scroll pane absorbs the rest. With a
        // 1080-pixel screen and a preferred height of 900, the frame is 540 high. Its right edge
        // sits 36 pixels from the screen's right edge and its top 36 pixels below the top.
        int h = Math.min(screenSize.height / 2, size.height);
        this.setBounds(screenSize.width - size.width - 36, 36, size.width, h);
            
        this.validate();
        this.setVisible(true);
    }

    //========================================
    // internal methods
    //========================================

    //----------------------------------------
    public void build()
    {
        // The frame has four sections stacked in one column, and yt is the next free row. Only the
        // scroll pane gets vertical weight, so it takes any extra height.
        setLayout(new GridBagLayout());
        
        int pad = 4;
        int vGap = 20;
        int yt = 0;

        JPanel panFormula = new JPanel(new GridBagLayout());
        panFormula.setOpaque(false);
        panFormula.setBorder(new CompoundBorder(
            new LineBorder(Color.black), new EmptyBorder(pad,pad,pad,pad)));
        
        int y = 0;
        JLabel label = new JLabel("Type or paste 2x2 formula:");
        label.setFont(midFont);
        label.setOpaque(false);
        panFormula.add(label, new GridBagConstraints(
            0, y, 3, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0,pad,0,0), 0, 0));

        ++y;
        label = new JLabel("Formula:");
        label.setFont(midFont);
        label.setOpaque(false);
        panFormula.add(label, new GridBagConstraints(
            0, y, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(pad,pad,0,0), 0, 0));

        txtFormula = new JTextField();
        txtFormula.setFont(midFont);
        txtFormula.setOpaque(false);
        // All three document events only clear a stale error message. Programmatic setText calls
        // land here as well.
        txtFormula.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                handleFormulaChange();
            }
            public void removeUpdate(DocumentEvent e)
            {
                handleFormulaChange();
            }
            public void changedUpdate(DocumentEvent e)
            {
                handleFormulaChange();
            }
        });
        // Enter is caught by the key listener because a text change alone cannot tell the Go
        // action to run.
        txtFormula.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                handleFormulaKeyPress(e);
            }
        });
        panFormula.add(txtFormula, new GridBagConstraints(
            1, y, 1, 1,
            1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(pad,pad,0,0), 0, 0));

        // One listener serves every button, check box and the combo. handleActionEvent tells them
        // apart by event source.
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                handleActionEvent(e);
            }
        };
        
        btnGo = new JButton("Go");
        btnGo.setFont(regFont);
        btnGo.setOpaque(false);
        btnGo.addActionListener(actionListener);
        panFormula.add(btnGo, new GridBagConstraints(
            2, y, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(pad,pad,0,pad), 0, 0));

        ++y;
        label = new JLabel("Message:");
        label.setFont(midFont);
        label.setOpaque(false);
        panFormula.add(label, new GridBagConstraints(
            0, y, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(pad,pad,0,0), 0, 0));

        txtMsg = new JTextField();
        txtMsg.setFont(midFont);
        txtMsg.setOpaque(false);
        txtMsg.setEditable(false);
        txtMsg.setForeground(Color.red);
        // The message spans columns 1 and 2, so it reaches under both the formula field and the Go
        // button.
        panFormula.add(txtMsg, new GridBagConstraints(
            1, y, 2, 1,
            1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(pad,pad,0,pad), 0, 0));

        ++y;

        add(panFormula, new GridBagConstraints(
            0, yt, 1, 1,
            1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(pad,0,0,0), 0, 0));
        ++yt;

        //----------------------------------------
        // 3x1 select panel
        //----------------------------------------
        JPanel panel3x1 = new JPanel(new GridBagLayout());
        panel3x1.setOpaque(false);
        panel3x1.setBorder(new CompoundBorder(
            new LineBorder(Color.black), new EmptyBorder(pad,pad,pad,pad)));
        
        int yy = 0;
        label = new JLabel("Predefined 3x1:");
        label.setFont(midFont);
        panel3x1.add(label, new GridBagConstraints(
            0, yy, 3, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0,pad,pad,0), 0, 0));

        ++yy;
        
        // The items are the Def3x1 objects themselves, and MyListCellRenderer draws each as its
        // code and name.
        cbo3x1 = new JComboBox(RectParser.PREDEF_3X1_ITEMS);
        cbo3x1.setRenderer(new MyListCellRenderer(midFont));
        // select C5TET by default
        for (int i = RectParser.PREDEF_3X1_ITEMS.length - 1; i >= 0; --i)
        {
            // The scan runs from the last item down and stops at the first match. If nothing
            // matches, the combo keeps its initial selection.
            if (RectParser.PREDEF_3X1_ITEMS[i].getEnum() == RectParser.Enum3x1.E3X1_C5TET)
            {
                cbo3x1.setSelectedIndex(i);
                break;
            }
        }
        cbo3x1.setOpaque(false);
        // The listener is attached only after the default selection is made, so picking the
        // default while building sends no formula.
        cbo3x1.addActionListener(actionListener);
        panel3x1.add(cbo3x1, new GridBagConstraints(
            0, yy, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0,pad,0,0), 0, 0));

        // The spacer takes all spare width, pushing Auto and Use to the right edge.
        JPanel panSpacer = new JPanel();
        panSpacer.setOpaque(false);
        panel3x1.add(panSpacer, new GridBagConstraints(
            1, yy, 1, 1,
            1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0, 0));
        
        cbAuto3x1 = new JCheckBox("Auto");
        cbAuto3x1.setSelected(true);
        cbAuto3x1.setFont(midFont);
        // No branch in handleActionEvent matches this box. Its state is only read when the combo
        // selection changes.
        cbAuto3x1.addActionListener(actionListener);
        panel3x1.add(cbAuto3x1, new GridBagConstraints(
            2, yy, 1, 1,
            0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0,pad,0,0), 0, 0));

        btnUse3x1 = new JButton("Use");
        btnUse3x1.setFont(regFont);
        btnUse3x1.setOpaque(false);
        btnUse3x1.addActionListener(actionListener);
        panel3x1.add(btnUse3x1, new GridBagConstraints(
            3, yy, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0,pad,0,0), 0, 0));

        ++yy;
            
        add(panel3x1, new GridBagConstraints(
            0, yt, 1, 1,
            1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(vGap,0,0,0), 0, 0));
        ++yt;

        //----------------------------------------
        // 2x2 general panel
        //----------------------------------------
        JPanel panel2x2 = new JPanel(new GridBagLayout());

        int y22 = 0;
        label = new JLabel("Define 2x2:");
        label.setFont(midFont);
        panel2x2.add(label, new GridBagConstraints(
            0, y22, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0,pad,pad,pad), 0, 0));

        // This spacer pushes the 2x2 Auto box and Use button to the right.
        JPanel panSpacer2 = new JPanel();
        panSpacer2.setOpaque(false);
        panel2x2.add(panSpacer2, new GridBagConstraints(
            1, y22, 1, 1,
            1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0,0,0,0), 0, 0));
        
        cbAuto2x2 = new JCheckBox("Auto");
        cbAuto2x2.setSelected(true);
        cbAuto2x2.setFont(midFont);
        // As with the 3x1 box, clicks are ignored by handleActionEvent. handlePolytopeChange reads
        // the state when a row changes.
        cbAuto2x2.addActionListener(actionListener);
        panel2x2.add(cbAuto2x2, new GridBagConstraints(
            2, y22, 1, 1,
            0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0,0,pad,0), 0, 0));

        btnUse2x2 = new JButton("Use");
        btnUse2x2.setFont(regFont);
        btnUse2x2.setOpaque(false);
        btnUse2x2.addActionListener(actionListener);
        panel2x2.add(btnUse2x2, new GridBagConstraints(
            3, y22, 1, 1,
            0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0,pad,pad,pad), 0, 0));
        
        ++y22;
            
        add(panel2x2, new GridBagConstraints(
            0, yt, 1, 1,
            1.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(vGap,0,0,0), 0, 0));
        ++yt;

        // polytope component panels in scroll pane
        scrollPane = new MyScrollPane(loadPolytopeComponents());
        // Both weights are 1.0, so resizing the frame grows the scrolling rows and not the panels
        // above.
        add(scrollPane, new GridBagConstraints(
            0, yt, 1, 1,
            1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0,0,0,0), 0, 0));
        ++yt;
    }
    
    //----------------------------------------
    private String[] make3x1ComboItems()
    {
        // Item text is built by padding every code to the longest code's length and adding one
        // separating space before the name. With a longest code of 5 characters, a 3-character
        // code gets 2 padding spaces and a separator, so every name starts at index 6.
        int n = RectParser.PREDEF_3X1_ITEMS.length;
        // get max field width
        int maxCodeSize = 0;
        for (int i = 0; i < n; ++i)
        {
            RectParser.Def3x1 item = RectParser.PREDEF_3X1_ITEMS[i];
            int size = item.getCode().length();
            if (size > maxCodeSize)
            {
                maxCodeSize = size;
            }
        }

        // build select items
        String[] items = new String[n];
        for (int i = 0; i < n; ++i)
        {
            RectParser.Def3x1 item = RectParser.PREDEF_3X1_ITEMS[i];
            StringBuilder build = new StringBuilder();
            build.append(item.getCode());
            while (build.length() < maxCodeSize)
            {
                build.append(' ');
            }
            build.append(' ');
            build.append(item.getName());
            items[i] = build.toString();
        }
        return items;
    }

    //========================================
    // event handlers
    //========================================

    //----------------------------------------
    private void handleActionEvent(ActionEvent e)
    {
        // The Go button and Enter validate the typed text. Use buttons send at once. A combo
        // change sends only while 3x1 Auto is checked, otherwise it waits for the 3x1 Use button.
        Object obj = e.getSource();
        if (obj == btnGo)
        {
            handleGoButton();
        }
        else if (obj == btnUse2x2)
        {
            updateFormulaFromFields();
        }
        else if (obj == btnUse3x1)
        {
            handleUse3x1Button();
        }
        else if (obj == cbo3x1)
        {
            if (cbAuto3x1.isSelected())
            {
                handleUse3x1Button();
            }
        }
    }

    //----------------------------------------
    private void handleUse3x1Button()
    {
        // getSelectedItem can be null when nothing is selected, and then nothing is sent. The
        // item's code is set into the text field and sent without going through validateFormula.
        RectParser.Def3x1 item = (RectParser.Def3x1)cbo3x1.getSelectedItem();
        if (item != null)
        {
            String formula = item.getCode();
            txtFormula.setText(formula);
            rectListener.setFormula(formula);
        }
    }

    //----------------------------------------
    private void handleGoButton()
    {
        // called for the Go button and for the Enter key in the formula field
        String formula = txtFormula.getText();
        // A non-null result is the error text to show. It stays until the next edit or key press
        // in the formula field.
        String msg = parser.validateFormula(formula);
        if (msg != null)
        {
            txtMsg.setText(msg);
            bHaveMsg = true;
            beep();
            return;
        }
        // The fields are synced before the listener is told, so both agree with the text when
        // setFormula runs. With the 3x1 Auto box checked, syncing a 3x1 formula has already told
        // the listener through the list's Use handler.
        syncFieldsWithFormula(formula);
        if (RectParser.getFormulaType(formula) != RectParser.FORMULATYPE_3X1
            || !cbAuto3x1.isSelected())
            rectListener.setFormula(formula);
    }

    //----------------------------------------
    private void handleFormulaChange()
    {
        // The message is cleared the first time the text changes after an error. Formulas written
        // by the Use paths clear it as well.
        if (bHaveMsg)
        {
            txtMsg.setText("");
            bHaveMsg = false;
        }
    }

    //----------------------------------------
    private void handleFormulaKeyPress(KeyEvent e)
    {
        // Any key clears the message, even one that changes no text. Enter then reruns validation,
        // which may set a new message.
        if (bHaveMsg)
        {
            txtMsg.setText("");
            bHaveMsg = false;
        }
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // perform action as though go button pressed
            handleGoButton();
        }
    }
    
    //----------------------------------------
    public interface IRectListener
    {
        /**
         * The formula may be empty when updateFormulaFromFields finds no active rows.
         */
        void setFormula(String formula);
    }

    //----------------------------------------
    public interface IFieldListener
    {
        /**
         * The index is the row index each RectFields was built with in loadPolytopeComponents.
         */
        void notify(int index);
    }

    //----------------------------------------
    private void syncFieldsWithFormula(String formula)
    {
        // formula assumed to be valid
        // calls parse() and uses parse listener to update dialog fields
        
        int type = RectParser.getFormulaType(formula);
        // Formula types other than 2x2 and 3x1 fall through and change nothing.
        switch (type)
        {
            case RectParser.FORMULATYPE_2X2:
            {
                // Resetting the highest index to -1 keeps rows reported by an earlier parse from
                // counting.
                syncListener.init();
                parser.parse(formula, syncListener);
                // set unused fields inactive
                for (int i = 1 + syncListener.maxPolytopeIndex; i < RectParser.maxPolytopes; ++i)
                {
                    // Rows above the highest index reported by the parse are switched off. With
                    // maxPolytopes 4 and polytopes 0 and 1 parsed, rows 2 and 3 go inactive, and
                    // if none are reported the loop starts at 0 and switches off every row. Rows
                    // at or below the highest index that the parse did not report keep their
                    // state.
                    polytopeComponents[i].setActive(false, false);
                }
                break;
            }
            case RectParser.FORMULATYPE_3X1:
            {
                // A 3x1 formula with no matching predefined item leaves the combo unchanged.
                RectParser.Def3x1 item = RectParser.lookup3x1(formula);
                if (item == null)
                {
                    return;
                }
                // Selecting the item fires the combo's action handler, which sends the formula
                // through handleUse3x1Button while 3x1 Auto is checked.
                cbo3x1.setSelectedItem(item);
                break;
            }
        }
    }
        
    //----------------------------------------
    private JPanel loadPolytopeComponents()
    {
        // One row for each polytope a formula can hold.
        polytopeComponents = new RectFields[RectParser.maxPolytopes];
        
        // Each row lays its own components into this panel on grid row i, so rows stay in index
        // order.
        JPanel panel = new JPanel(new GridBagLayout());

        for (int i = 0; i < RectParser.maxPolytopes; ++i)
        {
            RectFields fields = new RectFields(
                i, fieldListener, regFont, midFont, bigFont);
            polytopeComponents[i] = fields;
            fields.addToPanel(panel, i);
        }

        return panel;
    }

    
    //-----------------------------------------
    private void handlePolytopeChange(int index)
    {
        // With Auto unchecked, row edits are only collected when the 2x2 Use button is pressed.
        if (!cbAuto2x2.isSelected())
        {
            return;
        }
        updateFormulaFromFields();
   }

    //----------------------------------------
    private void updateFormulaFromFields()
    {
        // Inactive rows are skipped entirely, and count only decides whether a separator goes
        // before the next active row.
        StringBuilder build = new StringBuilder();
        int count = 0;
        // Active fields are joined with " & " in index order. Active fields 1 and 4 give "f1 & f4".
        // With none active, an empty formula is still set and sent.
        for (int i = 0; i < RectParser.maxPolytopes; ++i)
        {
            RectFields fields = polytopeComponents[i];
            if (fields.isActive())
            {
                if (count > 0)
                {
                    build.append(" & ");
                }
                fields.appendToFormula(build, true);
                ++count;
            }
        }
        String formula = build.toString();
        // Setting the text also clears any error message through handleFormulaChange. The built
        // formula is sent without being passed through validateFormula.
        txtFormula.setText(formula);
        rectListener.setFormula(formula);
     }
    
    //----------------------------------------
    private void beep()
    {
        // The platform's audible alert signals a rejected formula.
        Toolkit.getDefaultToolkit().beep();
    }

    //========================================
    // inner classes
    //========================================
   
    //----------------------------------------
    // JScrollPane that overrides getPreferredSize()
    // so the preferred size leaves room for the vertical scroll bar
    // (this only relates to initial size of container)
    
    private static class MyScrollPane extends JScrollPane
    {
        private JPanel child;
        
        private MyScrollPane(JPanel child)
        {
            // The vertical bar policy set here is the one getPreferredSize restores after
            // measuring.
            super(child, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED);
            this.child = child;
        }
        
        public Dimension getPreferredSize()
        {
             // Forcing the vertical bar on for a moment makes the preferred width include its
             // width, so the first layout leaves room for it. The policy is then put back so the bar
             // afterwards shows only when needed.
             setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
             Dimension size = super.getPreferredSize();
             // The border insets are added on top of the measured size. For example, a 300 by 200
             // measurement with 1-pixel insets on every side yields 302 by 202.
             Insets insets = getInsets();
             setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
            return new Dimension(size.width + insets.left + insets.right,
                                 size.height + insets.top + insets.bottom);
        }

   }

    //----------------------------------------
    private class SyncListener implements RectParser.ParseListener
    {
        /**
         * Set by beginPolytope and used by polygon callbacks, which carry no polytope index of
         * their own.
         */
        private int polytopeIndex;
        /**
         * The highest polytope index seen since init, or -1 if none was seen.
         * syncFieldsWithFormula uses it to decide which rows to switch off.
         */
        private int maxPolytopeIndex;

        private void init()
        {
            maxPolytopeIndex = -1;
        }
        
        public void beginPolytope(int index)
        {
            polytopeIndex = index;
            if (index > maxPolytopeIndex)
            {
                maxPolytopeIndex = index;
            }
        }
        public void polygon(
            int polygonIndex, int numerator, int denominator, boolean bRotate)
        {
            // Each polygon of the current polytope is written straight into that polytope's row.
            polytopeComponents[polytopeIndex].setPolygon(
                polygonIndex, numerator, denominator, bRotate);
        }
        /**
         * This uses the index passed in, not the stored polytopeIndex. A row becomes active only
         * once its whole polytope has been read.
         */
        public void endPolytope(int polytopeIndex, String permut)
        {
            polytopeComponents[polytopeIndex].setPermut(permut);
            polytopeComponents[polytopeIndex].setActive(true, false);
        }
    }
    
    //----------------------------------------
    private static class MyListCellRenderer
        extends JPanel
        implements ListCellRenderer
    {
        /**
         * Background for the selected row. Unselected rows are drawn transparent.
         */
        private static Color selColor = new Color(163,184,204);
        
        private JLabel lblCode = new JLabel();
        private JLabel lblName = new JLabel();

        public MyListCellRenderer(Font font)
        {
            super(new GridBagLayout());
            setOpaque(true);
            // The panel starts opaque with this background. getListCellRendererComponent then
            // switches opacity per row.
            setBackground(Color.yellow);
            
            lblCode.setFont(font);
            lblCode.setOpaque(false);
            add(lblCode, new GridBagConstraints(
                0, 0, 1, 1,
                0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0,2,0,0), 0, 0));

            lblName.setFont(font);
            lblName.setOpaque(false);
            add(lblName, new GridBagConstraints(
                1, 0, 1, 1,
                1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0,5,0,0), 0, 0));

            // set code label to max width
            int maxWidth = 0;
            // Every code is measured so all rows share the widest code width and the names line up
            // in one column. The height comes from the last item measured.
            int n = RectParser.PREDEF_3X1_ITEMS.length;
            Dimension size = null;
            for (int i = 0; i < n; ++i)
            {
                lblCode.setText(RectParser.PREDEF_3X1_ITEMS[i].getCode());
                size = lblCode.getPreferredSize();
                int w = size.width;
                if (w > maxWidth)
                {
                    maxWidth = w;
                }
            }
            lblCode.setPreferredSize(new Dimension(maxWidth, size.height));
        }
        
        // ListCellRenderer implementation of getListCellRendererComponent()
        public Component getListCellRendererComponent(
            JList list, Object item, int index, boolean isSelected, boolean cellHasFocus)
        {
            // The same panel is reused for every cell, so opacity has to be set in both branches
            // or a selected look would carry over to later rows.
            if (isSelected)
            {
                setOpaque(true);
                setBackground(selColor);
            }
            else
            {
                setOpaque(false);
            }
            // The cast relies on every combo item being a Def3x1, which holds for the items given
            // in build.
            RectParser.Def3x1 value = (RectParser.Def3x1)item;
            lblCode.setText(value.getCode());
            lblName.setText(value.getName());
            return this;
        }
    }
}
//----------------------------------------
