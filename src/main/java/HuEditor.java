import flash.FlashHU6X8;

import gnu.io.CommPortIdentifier;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import objects.AnimationDescription;
import objects.ExportData;
import objects.HuEditorConfig;
import objects.ImportData;
import objects.MelodyDescription;
import objects.Transaction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 *   Главный класс программы
 */
public class HuEditor 
{
  private Group buttonsGroup; // Группа кнопок
  private Object buttons[];   // Массив кнопок (изображений)
  private Text adr;           // Строка адреса
  private Text widthText;     // Строка ширины экрана 
  private Text heigthText;    // Строка высоты экрана 
  private Text itemsWidthText; // Строка количества байт в ряду
  private Text itemsHeigthText; // Строка количества байт в столбце 

  private Text bytesShift;    // Строка смещения
  private Shell shell;        // Главное окно программы
  private Button load;        // Кнопка загрузки
  private Button prev; 
  private Button next;
  private Button backshift;
  private Button shift;
  private Combo preset;
  private Button save;
  private Label status;       // Статусбар
  private Text hexAddr;       // Адрес в hex виде
  private Composite buttonsComposite; // Контейнер для кнопок с изображением ячеек flash-памяти
  private boolean canExit = true; // Можно ли завершить работу программы
  private Combo portCombo;    // Выпадающий список для выбора COM порта
  private Composite statusComposite; // Контейнер для статусбара
  private ProgressBar progressBar;   // Прогрессбар для процесса прошивки
  private Label flashStatusLabel;    // Статус процесса прошивки
  
  private static final boolean DEBUG = false; // Отладочный режим прошивки
  private static final int STARTMEMORY_SECTOR = 0x1010000; // Адрес загрузки данных сектора в памяти телефона
  private static final int STARTMEMORY_LOADER = 0x1000000; // Адрес загрузки флешлоадера в памяти телефона
  private static final String NO_COM_PORTS = "No COM ports"; // Строка, выводимая если COM порты не найдены 
  private Button exportDataButton;
  private Button importDataButton;
  private Button customExportDataButton;
  private Button customImportDataButton;
  private Button textEditorButton;
  private Button melodyEditorButton;
  private Button animationEditorButton;
  private Button flashButton;
  private String comPortString; // Название выбранного COM порта
  
  public HuEditor(Display dsp)
  {
    // Without a display a new one is made. The constructor runs the event loop and returns only
    // after the window is disposed.
    if (dsp == null) dsp = new Display();
    display = dsp;
    shell = new Shell(display, SWT.BORDER | SWT.MIN | SWT.MAX);
    shell.setSize(1000, 600); // Установка размеров окна и координат
    shell.setLocation((display.getPrimaryMonitor().getBounds().width - 1000) / 2,
                      (display.getPrimaryMonitor().getBounds().height - 600) / 2);
    shell.setLayout(new GridLayout(1, true));
    shell.addShellListener(new ShellAdapter()
    {
      public void shellClosed(ShellEvent e)
      {
        // While canExit is false, such as during flashing, the close request is vetoed.
        if (!canExit) e.doit = false; // Если программа в режиме работы, то запрет закрытия окна
      }  
    });
    shell.setText("huEditor");
    twoPlanes = false;
    config = new HuEditorConfig(); // Инициализация настроечного файла
    createGUI(); // Создание интерфейса
    shell.open();
    // The editing buttons stay disabled until an image is loaded; only LOAD is enabled.
    setButtonState(false); // Отключение кнопоу по умолчанию
    load.setEnabled(true); // Активация кнопки загрузки
    while (!shell.isDisposed()) // Пока не получен запрет на уничтожение основной формы. В таком случае завершается работа программы
    {
      if (!display.readAndDispatch())
      {
        display.sleep(); // "Оживляет" консоль. В том числе позволяет перекрашивать картинки
      }
    }
  }

  /**
   * Инициализация
   */  
  private void init()
  {
    adr.setText(String.valueOf(adress)); // Отображаем десятичные значения 
    hexAddr.setText(Integer.toHexString(adress)); // Отображаем шестнадцатеричные значения
    widthText.setText(String.valueOf(width)); // Отображаем десятичные значения
    heigthText.setText(String.valueOf(height)); // Отображаем десятичные значения
    itemsWidthText.setText(String.valueOf(item_width)); // Отображаем десятичные значения
    itemsHeigthText.setText(String.valueOf(item_heigth)); // Отображаем десятичные значения
    createButtonsGroup(); // Создание группы кнопок
    // An image of 10000 bytes or fewer is treated as not loaded, and the buttons stay disabled.
    if ((buf != null) && (buf.length > 10000)) // Если файл flash-образа загружен
    {
      // If the page would run past the end of the image, it is moved back so the last frame ends
      // at the image end.
      if (adress + (buttons.length * width * height / 8) > buf.length) // Если сумма адреса и размера образа больше размера файла
      {
        adress = buf.length - (buttons.length * width * height / 8); // Устанавливаем последним кадр на границе
      }
      setButtonState(true); // Активируем кнопки
      draw(); // Отображаем кнопки
    }  
  }
  
  private void createGUI()
  {
    GridLayout lay = new GridLayout(1, false); // Создание GridLayout из  одной колонки
    lay.marginHeight = 0; // Установка расстояния между границей облаасти и GridLayout по вертикали равному 0
    lay.marginWidth = 0; // Установка расстояния между границей области и GridLayout по горизонтали равному 0
    lay.horizontalSpacing = 0; // Установление расстояния между элементами GridLayout по горизонтали равным 0
    lay.verticalSpacing = 0; // Установление расстояния между элементами GridLayout по вертикали равным 0
    Group mainGroup = new Group(shell, SWT.FLAT); // Создание основной группы
    mainGroup.setLayout(lay); // Присоединение GridLayout по умолчанию
    mainGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // По умолчанию заполняет горизонтально
    Composite row1Composite = new Composite(mainGroup, SWT.FLAT); // Контейнер для элементов в первом ряду
    row1Composite.setLayout(new GridLayout(13, false)); // Создание GridLayout из 13 колонок
    row1Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // По умолчанию заполняет горизонтально
    Composite row2Composite = new Composite(mainGroup, SWT.FLAT); // Контейнер для элементов во втором ряду
    row2Composite.setLayout(new GridLayout(14, false)); // Создание GridLayout из 14 колонок
    row2Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // По умолчанию заполняет горизонтально
    Composite row3Composite = new Composite(mainGroup, SWT.FLAT); // Контейнер для элементов в третьем ряду
    row3Composite.setLayout(new GridLayout(8, false)); // Создание GridLayout из 8 колонок
    row3Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // По умолчанию заполняет горизонтально
    load = new Button(row1Composite, SWT.FLAT); // Кнопка для загрузки нового flash-образа
    load.setText("LOAD");
    prev = new Button(row1Composite, SWT.FLAT); // Кнопка для загрузки предыдущего экрана анимация
    prev.setText("PREV");
    next = new Button(row1Composite, SWT.FLAT); // Кнопка для загрузки следующего экрана анимации
    next.setText("NEXT");
    backshift = new Button(row1Composite, SWT.FLAT); // Кнопка смещения флеш-памяти назад
    backshift.setText("BACK SHIFT");
    shift = new Button(row1Composite, SWT.FLAT); // Кнопка смещения флеш-памяти вперёд
    shift.setText("SHIFT");
    Label bytesShiftLabel = new Label(row1Composite, SWT.FLAT); // Ярлык для указания количества байт смещения
    bytesShiftLabel.setText("Bytes shift: ");
    bytesShift = new Text(row1Composite, SWT.BORDER); // Строка количества байт смецения
    bytesShift.addVerifyListener(verify); // Строка только для цифр
    bytesShift.setText("8"); // Значение по умолчанию
    bytesShift.setLayoutData(new GridData(GridData.FILL_HORIZONTAL)); // По умолчанию заполняет горизонтально
    bytesShift.addKeyListener(keylistener); // Для перерисовки по нажатию ENTER
    Label addressLabel = new Label(row1Composite, SWT.FLAT); // Ярлык для указания адреса кадра
    addressLabel.setText("Address: ");
    adr = new Text(row1Composite, SWT.BORDER); // Строка адреса в десятичном виде
    adr.addVerifyListener(verify); // Строка только для цифр
    GridData gd = new GridData();  // GridData
    gd.widthHint = 60; // Подсказка по ширине строки в 60 пикселей
    adr.setLayoutData(gd); // Применяем созданный GridData
    adr.addKeyListener(keylistener);
    Label hexPrefixLabel = new Label(row1Composite, SWT.FLAT); // Ярлык с префиксом hex-числа
    hexPrefixLabel.setText("  0x");
    hexAddr = new Text(row1Composite, SWT.BORDER); // Строка адреса в шестнадцатеричном виде
    hexAddr.addVerifyListener(hexVerify); // Строка только для шестнадцатеричных чисел
    gd = new GridData();  // GridData
    gd.widthHint = 50;
    hexAddr.setLayoutData(gd); // Применяем созданный GridData
    Label presetsLabel = new Label(row1Composite, SWT.FLAT); // Ярлык отбозночающий выпадающий список готовых предустановок
    presetsLabel.setText("Presets: ");
    preset = new Combo(row1Composite, SWT.FLAT); // Выпадающий список предустановок
    save = new Button(row2Composite, SWT.FLAT); // Кнопка для сохранения измененного flash-образа
    save.setText("SAVE");
    Label widthLabel = new Label(row2Composite, SWT.FLAT); // Ярлык с префиксом "Ширина"
    widthLabel.setText("Width: ");
    widthLabel.addKeyListener(keylistener); 
    widthText = new Text(row2Composite, SWT.BORDER); 
    widthText.setText(String.valueOf(width));
    widthText.addVerifyListener(verify);
    widthText.addKeyListener(keylistener);
    widthText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label heigthLabel = new Label(row2Composite, SWT.FLAT);
    heigthLabel.setText("Heigth: ");
    heigthText = new Text(row2Composite, SWT.BORDER);
    heigthText.setText(String.valueOf(height));
    heigthText.addVerifyListener(verify);
    heigthText.addKeyListener(keylistener);
    heigthText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label itemsWidthLabel = new Label(row2Composite, SWT.FLAT);
    itemsWidthLabel.setText("Bytes at Row: ");
    itemsWidthLabel.addKeyListener(keylistener);
    itemsWidthText = new Text(row2Composite, SWT.BORDER);
    itemsWidthText.setText(String.valueOf(item_width));
    itemsWidthText.addVerifyListener(verify);
    itemsWidthText.addKeyListener(keylistener);
    itemsWidthText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label itemsHeigthLabel = new Label(row2Composite, SWT.FLAT);
    itemsHeigthLabel.setText("Bytes at column: ");
    itemsHeigthLabel.addKeyListener(keylistener);
    itemsHeigthText = new Text(row2Composite, SWT.BORDER);
    itemsHeigthText.setText(String.valueOf(item_heigth));
    itemsHeigthText.addVerifyListener(verify);
    itemsHeigthText.addKeyListener(keylistener);
    itemsHeigthText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Composite dummyComposite1 = new Composite(row2Composite, SWT.NONE);
    GridLayout gl = new GridLayout();
    gl.marginHeight = -1;
    dummyComposite1.setLayout(gl); 
    dummyComposite1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
    textEditorButton = new Button(row2Composite, SWT.FLAT);
    textEditorButton.setText("Text editor");
    textEditorButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        // The main window is disabled while the editor is open and enabled again after the call
        // returns.
        shell.setEnabled(false); 
        new HexEditor_2(buf, display);
        shell.setEnabled(true);
        shell.setFocus();
      }
    });
    textEditorButton.addKeyListener(keylistener);
    melodyEditorButton = new Button(row2Composite, SWT.FLAT);
    melodyEditorButton.setText("Melody editor");
    melodyEditorButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        shell.setEnabled(false);
        new MusicEditor(display, buf, config);
        shell.setEnabled(true);
        shell.setFocus();
      }
    });
    melodyEditorButton.addKeyListener(keylistener);
    animationEditorButton = new Button(row2Composite, SWT.FLAT);
    animationEditorButton.setText("Animation editor");
    animationEditorButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        shell.setEnabled(false);
        new AnimationEditor(display, buf, config);
        shell.setEnabled(true);
        shell.setFocus();
      }
    });
    animationEditorButton.addKeyListener(keylistener);
    Button afftar = new Button(row2Composite, SWT.FLAT);
    afftar.setText("@");
    afftar.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        new AboutHuEditor();
      }
    });
    afftar.addKeyListener(keylistener);
    importDataButton = new Button(row3Composite, SWT.FLAT);
    importDataButton.setText("Import data");
    importDataButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        ImportData.importData(config, buf);
        changeImagePreset(preset.getSelectionIndex());
        setStatus("Select first layer");
        first_item = -1;
      }
    });
    importDataButton.addKeyListener(keylistener);
    exportDataButton = new Button(row3Composite, SWT.FLAT);
    exportDataButton.setText("Export data");
    exportDataButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        ExportData.exportData(config, buf);
      }
    });
    exportDataButton.addKeyListener(keylistener);
    customImportDataButton = new Button(row3Composite, SWT.FLAT);
    customImportDataButton.setText("Import custom data");
    customImportDataButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        shell.setEnabled(false);
        ImportData.customImportData(display, buf);
        changeImagePreset(preset.getSelectionIndex());
        setStatus("Select first layer");
        first_item = -1;
        shell.setEnabled(true);
        shell.setActive();
      }
    });
    customImportDataButton.addKeyListener(keylistener);
    customExportDataButton = new Button(row3Composite, SWT.FLAT);
    customExportDataButton.setText("Export custom data");
    customExportDataButton.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        shell.setEnabled(false);
        ExportData.customExportData(display, config, buf);
        shell.setEnabled(true);
        shell.setActive();
      }
    });
    customExportDataButton.addKeyListener(keylistener);
    Composite dummyComposite2 = new Composite(row3Composite, SWT.NONE);
    gl = new GridLayout();
    gl.marginHeight = -1;
    dummyComposite2.setLayout(gl); 
    dummyComposite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label comPortLabel = new Label(row3Composite, SWT.NONE);
    comPortLabel.setText("Select COM port: ");
    comPortLabel.addKeyListener(keylistener);
    portCombo = new Combo(row3Composite, SWT.READ_ONLY);
    portCombo.setItems(enumComPorts());
    portCombo.addKeyListener(keylistener);
    portCombo.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e) 
      {
        // The list shows no entry until the user picks one, so comPortString stays null until
        // then.
        comPortString = portCombo.getItem(portCombo.getSelectionIndex());
      }
    });
    flashButton = new Button(row3Composite, SWT.FLAT);
    flashButton.setText("Update phone");
    flashButton.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        shell.setEnabled(false);
        flash();
        shell.setEnabled(true);
      }
    });
    flashButton.addKeyListener(keylistener);
    buttonsGroup = new Group(shell, SWT.FLAT);
    GridLayout buttonsLayout = new GridLayout();
    buttonsLayout.marginWidth = 0;
    buttonsLayout.marginHeight = 0;
    buttonsLayout.verticalSpacing = 0;
    buttonsLayout.horizontalSpacing = 0;
    buttonsGroup.setLayout(buttonsLayout);
    buttonsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
    createStatusComposite(0); // Статусбар режима редактирования
    preset.addSelectionListener(new SelectionListener() // Слушатель для списка выбора предустановки кадра
    {
      public void widgetSelected(SelectionEvent e)
      {
        changeImagePreset(preset.getSelectionIndex());
        setStatus("Select first layer");
        first_item = -1;
      }

      public void widgetDefaultSelected(SelectionEvent e) 
      {
      }
    });
    preset.addKeyListener(keylistener);
    next.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        inc();
      }
    });
    next.addKeyListener(keylistener);
    prev.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        dec();
      }
    });
    prev.addKeyListener(keylistener);
    shift.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        shift();
      }
    });
    shift.addKeyListener(keylistener);
    backshift.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        shift_back();
      }
    });
    backshift.addKeyListener(keylistener);
    load.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        load();
      }
    });
    load.addKeyListener(keylistener); 
    save.addSelectionListener(new SelectionAdapter ()
    {
      public void widgetSelected(SelectionEvent e) 
      { 
        FileDialog fileSave = new FileDialog(shell, SWT.SAVE);
        fileSave.setText("Save file");  
        fileSave.setFilterPath(""); 
        fileSave.setFilterExtensions(new String[]{"*.bin"}); 
        String filename = fileSave.open();
        if (!(filename == null))
        {
          try (FileOutputStream fileOutput = new FileOutputStream(filename))
          {
            fileOutput.write(buf);
          } 
          catch (IOException e1) 
          {
            e1.printStackTrace();
            MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
            mb.setText("Error");
            mb.setMessage("Cannot write " + filename);
            mb.open();
          }
        }
      }
    });
    save.addKeyListener(keylistener); 
    adr.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) // При нажатии на Enter
        {
          String value = adr.getText();
          setAddress(value, 10); // Установка адреса кадра с десятичной системой счисления
        }  
      }
    });
    hexAddr.addKeyListener(new KeyAdapter() // Нажатие на клавишу
    {
      public void keyPressed(KeyEvent e) 
      {
        if ((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) // При нажатии на Enter
        {
          String value = hexAddr.getText();
          setAddress(value, 16); // Установка адреса кадра с шестнадцатеричной системой счисления
        }

      }
    });
  }

  /**
   * Метод, при помощи которого осуществляется передача прогресса прошивки
   * в графический интерфейс
   * @param progress
   * @param size
   */
  public void setProgressAsync(final int progress, final int size) // Установка прогрессбара
  {
    // This is called from the flashing thread, so the widget is touched only inside asyncExec on
    // the UI thread. The disposed check covers the status bar being rebuilt or the window being
    // closed.
    display.asyncExec(new Runnable()
    {
      public void run()
      {
        if (progressBar.isDisposed()) return;
        progressBar.setMaximum(size);
        progressBar.setSelection(progress);
      }
      
    });
  }
  /**
   * Аналогичный метод, но установка текста статуса прошивки
   * @param status Текст статуса процесса прошивки
   */
  public void setFlashStatusAsync(final String status)
  {
    if (status == null) return;
    display.asyncExec(new Runnable()
    {
      public void run()
      {
        if (flashStatusLabel.isDisposed()) return;
        flashStatusLabel.setText(status);
      }
    });
  }
  /**
   * Создание statusComposite режима прошивки в асинхронном режиме
   * @param mode
   */
  public void createStatusCompositeAsync(final int mode)
  {
    // The mode argument is not used; this always builds the flashing status bar.
    display.asyncExec(new Runnable()
    {
      public void run()
      {
        createStatusComposite(1);  
      }
    });
  }
  
  /*
   * Создание statusComposite: 0 - режим редактирования, иначе - режим прошивки
   * @param mode
   */
  private void createStatusComposite(int mode)
  {
    // The previous status bar is disposed so only one is shown. Widgets of the other mode become
    // disposed, which the Async setters check for.
    if ((statusComposite != null) && (!statusComposite.isDisposed())) 
      statusComposite.dispose();
    statusComposite = new Composite(shell, SWT.NONE);
    GridLayout gl = new GridLayout(4, false);
    gl.marginHeight = 1;
    statusComposite.setLayout(gl);
    statusComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    if (mode == 0)
    {
      status = new Label(statusComposite, SWT.FLAT);
      status.setText("Select first layer                                                                                           ");
    }
    else
    {
      Label progressLabel = new Label(statusComposite, SWT.FLAT);
      progressLabel.setText("Flashing progress:");
      progressBar = new ProgressBar(statusComposite, SWT.SMOOTH);
      progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      progressBar.setMinimum(0);
      progressBar.setSelection(0);
      Label flashStatusTitleLabel = new Label(statusComposite, SWT.FLAT);
      flashStatusTitleLabel.setText("Flashing status:");
      flashStatusLabel = new Label(statusComposite, SWT.FLAT);
      flashStatusLabel.setText("                                            ");
    }
    shell.layout(true);
  }
  /**
   * Текст статусбара режима редактирования. После прошивки статусбар режима прошивки остаётся
   * с её итогом, поэтому статусбар редактирования создаётся заново при первом действии.
   * @param text Текст статуса
   */
  private void setStatus(String text)
  {
    if (status.isDisposed()) createStatusComposite(0);
    status.setText(text);
  }
  /**
   * Блокирование/разблокирование кнопки "Загрузить в телефон" в асинхронном режиме
   * @param state Включено/выключено
   */
  public void setFlashButtonStateAsync(final boolean state)
  {
    display.asyncExec(new Runnable()
    {
      public void run()
      {
        if (flashButton.isDisposed()) return;
        flashButton.setEnabled(state);
      }
    });
  }
  
  private String[] enumComPorts()
  {
    Enumeration portList = CommPortIdentifier.getPortIdentifiers();
    Vector v = new Vector();
    while (portList.hasMoreElements()) 
    {
      CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
      if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) 
        v.add(id.getName());
    } 
    if (v.isEmpty())
    {
      v.add(NO_COM_PORTS);
    }
    return (String[])v.toArray(new String[] {});
    
  }
  
  private void setAddress(String value, int radix)
  {
    int tmp = adress, size = (buttons.length * width * height / 8);
    try
    {
      adress = Integer.parseInt(value, radix);
    }
    catch (NumberFormatException ne) // При ошибке ввода остаётся текущий кадр
    {
      // On unparsable input, tmp - size is the start of the page currently shown, since draw has
      // already advanced adress. The same page is redrawn.
      adress = tmp - size;
    }
    // The end is clamped first and the start second, so when a page is larger than the whole image
    // adress ends at 0.
    if (adress + size > buf.length) // Если размер флеша за границей файла
    {
      adress = buf.length - size; // То установка последнего кадра
    }
    if (adress < 0)
    {
      adress = 0;
    }
    adr.setText(String.valueOf(adress)); // Отображение десятичного эквивалента
    hexAddr.setText(Integer.toHexString(adress)); // Отображение шестнадцатеричного эквивалента
    draw(); // Отображение кнопок
    
  }
  
  /*
   * Метод, загружающий параметры предустановленного адреса
   */
  private void changeImagePreset(int selectionIndex) 
  {
    try
    {
      // Any bad preset entry, such as a wrong type or a missing index including -1 from no
      // selection, is ignored by the catch. Values already assigned before the failure stay.
      ArrayList al = (ArrayList)config.imagePresetList.get(selectionIndex); // В arraylist хранятся заголовок предустановки и его параметры 
      width = (Integer)al.get(1);
      height = (Integer)al.get(2);
      item_width = (Integer)al.get(3);
      item_heigth = (Integer)al.get(4);
      adress = (Integer)al.get(5);    
      init(); // Отдельный метод инициализации
      
    }
    catch(Exception ex)
    {
      // Некорректная предустановка игнорируется
    }
  }

  private boolean load()
  {
    boolean result = false;
    FileDialog fileLoad = new FileDialog(shell, SWT.OPEN); // Появление стандартного диалогового окна
    fileLoad.setText("Open file"); // Изменение текста в шапке диалогового окна      
    fileLoad.setFilterPath(""); // Начальный каталог не задан
    fileLoad.setFilterExtensions(new String[]{"*.bin"}); // Только расширение *.bin
    String name = fileLoad.open(); // Получение названия файла в переменную
    // The wait cursor is set even when the dialog is cancelled. It is reset at the end in both
    // cases.
    shell.setCursor(display.getSystemCursor(SWT.CURSOR_WAIT));
    // An image that cannot be read leaves the loaded one, its name and its settings as they were.
    if (!(name == null) && loadFlashImage(name)) // если всё прошло успешно.
    {
      filename = name;
      shell.setText("HuEditor - " + filename); // Меняем название программы
      config.loadRomConfig(filename); // Прочитать файл настроек
      // A table is parsed only when both of its config values are non-zero. A zero in either
      // leaves the list as it was.
      if ((config.animationData[0] != 0x00000000) && (config.animationData[1] != 0x00000000)) // Если в конфигурационном файле указано не нулевое начало таблицы анимации
      {
        config.animationList = fillAnimationDescriptionArray(buf, config.animationData[0], config.animationData[1]);
      }
      if ((config.melodyData[0] != 0x00000000) && (config.melodyData[1] != 0x00000000)) // Если в конфигурационном файле указано не нулевое начало таблицы мелодий
      {
        config.melodyList = fillMelodyArray(buf, config.melodyData[0], config.melodyData[1]);
      }
      preset.removeAll(); // Очищаем список предустановок
      // Without presets in the config, one 8x8 preset at address 0 with 1x1 cells is added. The
      // list format is name, width, height, bytes per row, bytes per column, start address.
      if (config.imagePresetList.size() == 0)
      {
        ArrayList al = new ArrayList(); // ArrayList состоит из названия, ширины, высоты, количества байт на строку, количества байт в столбце, начального адреса
        al.add("Flash beginning");
        al.add(new Integer(8));
        al.add(new Integer(8));
        al.add(new Integer(1));
        al.add(new Integer(1));
        al.add(new Integer(0x00000000));
        config.imagePresetList.add(al);
      }
      Iterator it = config.imagePresetList.iterator();
      while (it.hasNext())
      {
        preset.add((String)((ArrayList)it.next()).get(0));
      }
      preset.setEnabled(true);
      // The first preset is applied straight away, which builds the frame buttons and draws the
      // first page.
      preset.select(0); // Установка номера закладки, выбранной по умолчанию преднастройки
      changeImagePreset(0); // Изменение параметров по выбранной преднастройке
      result = true;
    }
    shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
    return result;
  }
  /*
   * Установка значения размера, на которое будет смещаться flash
   */
  private void setValues()
  {
    try
    {
      byteShift = Integer.parseInt(bytesShift.getText());
      // Same range rule as in the key listener. On unparsable text, byteShift keeps its previous
      // value.
      if ((byteShift < 1) || (byteShift > 100000)) 
        {
        byteShift = 1;
        }
      bytesShift.setText(String.valueOf(byteShift));
    }
    catch (NumberFormatException nfe)
    {
    }
  }
  /*
   * Создает группу кнопок
   */
  private void createButtonsGroup()
  {
    // The old buttons and their images are disposed before new ones are made. Otherwise each
    // re-layout would leak native image handles.
    if (buttons != null)
    {
      for (int i = 0; i < buttons.length; i++) // Перебор элементов buttons
      {
        if (((Button)buttons[i]).getImage() != null) // Если есть привязанное изображение к кнопке
          {
          ((Button)buttons[i]).getImage().dispose(); // Удаление изображения в кнопке
          }
        ((Button)buttons[i]).dispose(); // Удаление кнопки
      }
    }
    if ((buttonsComposite != null) && (!buttonsComposite.isDisposed()))  
      buttonsComposite.dispose();
    // The column and row counts come from the group's current client size and the size of a
    // button holding a width x height image; the grid has margins and spacing of 5 pixels. If a
    // frame is larger than the area, either count is 0 and no frame buttons are created. For
    // example, a 713-pixel-wide area with 26-pixel buttons gives (713 - 5) / 31 = 22 columns.
    Button sizeButton = new Button(buttonsGroup, SWT.NONE); // Кнопка для измерения размера кнопки кадра
    sizeButton.setImage(new Image(null, width, height));
    Point buttonSize = sizeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    sizeButton.getImage().dispose();
    sizeButton.dispose();
    int but_col = (buttonsGroup.getClientArea().width - 5) / (buttonSize.x + 5); // Вычисление количества элементов, которые смогут уместиться в клиентской части группы
    int but_row = (buttonsGroup.getClientArea().height - 5) / (buttonSize.y + 5); // Вычисление количества рядов, которые смогут уместиться в клиентской части группы
    buttonsComposite = new Composite(buttonsGroup, SWT.NONE); // Контейнер для кнопок
    buttonsComposite.setLayout(new GridLayout(but_col, true)); // Создание GridLayout с количеством столбцов, вычисленным ранее
    buttonsComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER
                                                | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
    // font holds one frame and is reused by every draw. It is sized width*height, larger than the
    // width*height/8 bytes actually copied into it.
    font = new byte[width * height]; // фонт равен высоте*ширине
    buttons = new Object[but_col * but_row]; // кнопки - сколько могут уместиться элементов
    for (int i = 0; i < buttons.length; i++) // Перебор элементов buttons 
    {
      buttons[i] = new Button(buttonsComposite, SWT.NONE); // Создание кнопок
      ((Button)buttons[i]).setImage(new Image(null, width, height)); // Создание изображений с заданными параметрами
      ((Button)buttons[i]).addKeyListener(keylistener);
      ((Button)buttons[i]).addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          if (next.getEnabled()) // Если активна кнопка next
          {
            String s = ((Button)e.getSource()).getToolTipText(); // Получить отображаемый кнопкой адрес
            // The tooltip is "decimal = 0xhex". Cutting before the character preceding '=' drops
            // the space and leaves the decimal address, so "1024 = 0x400" gives "1024".
            s = s.substring(0, s.indexOf('=')-1);
            // first_item < 0 means no first frame is picked yet. The first click stores its
            // address, and the second opens the painter with both frames.
            if (first_item >= 0)
            {
              buttonsComposite.getShell().setEnabled(false); // Блокировка окна
              buttonsComposite.getShell().setVisible(false); // Скрытие окна
              byte tmp[] = new byte[(width * height / 8)]; // Буфер для секции
              for(int i = 0; i< (width * height / 8); i++) // Загрузка из буфера во вторичный буфер секции, начиная с выбранного адреса
                {
                tmp[i] = buf[i + first_item];
                }
              byte tmp2[] = new byte[(width * height / 8)]; // Вторичный буфер
              for(int i = 0; i< (width * height / 8); i++) // Загрузка из буфера-источника во вторичный
                {
                tmp2[i] = buf[i + Integer.parseInt(s)]; // Преобразование к целочисленному значению 
                }
              // Clicking the same frame twice edits a single frame. Painter receives one_color set
              // in that case.
              boolean one_color = (Integer.parseInt(s) == first_item);
              Painter bp = new Painter(tmp, tmp2, width, height, item_width, item_heigth, one_color, config);
              // The buffer is written back only when the painter reports a save. Both frames are
              // written, the second last, so when both are the same frame the second copy wins.
              if (bp.save())
              {
                for (int i = 0; i < (width * height / 8); i++) // Запись изменённых данных в буфер
                {
                  buf[i + first_item] = bp.return_buffer()[i]; // Из первого буфера
                  buf[i + Integer.parseInt(s)]  = bp.return_buffer2()[i]; // И из второго
                }
              }
              buttonsComposite.getShell().setEnabled(true); //  Включение окна
              buttonsComposite.getShell().setVisible(true);
              buttonsComposite.getShell().setActive();
              // A page is subtracted so that draw() repaints the same page, with the edits shown,
              // instead of the next one.
              adress = adress - (buttons.length * width * height / 8);
              setStatus("Select first layer");
              draw();
              first_item = -1;
            }
            else
            {
              first_item = Integer.parseInt(s);
              setStatus("First layer at adress - " + String.valueOf(first_item) + ". Select second layer ");
            }
          }
        }
      });
    }
    buttonsGroup.layout(true);
  }
  
  private boolean loadFlashImage(String s)
  {
    try (FileInputStream fileInput = new FileInputStream(s))
    {
      // The buffer is sized from available() and filled with one read. original keeps the loaded
      // bytes, and flash() compares against it to find changed sectors. On any I/O error buf stays
      // as it was, and the error is shown.
      byte data[] = new byte[fileInput.available()];
      fileInput.read(data);
      buf = data;
      original = new byte[buf.length];
      System.arraycopy(buf, 0, original, 0, buf.length);
      return true;
    }
    catch (FileNotFoundException e) 
    {
    }
    catch (IOException e1) 
    {
    }
    MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
    mb.setText("Error");
    mb.setMessage("Cannot read " + s);
    mb.open();
    return false;
  }

  /*
   * Отрисовка следующего кадра (адрес уже сдвинут предыдущей отрисовкой)
   */
  private void inc()
  {
    setValues();
    // Only the end is clamped. If the next page would run past the image, the last full page is
    // shown instead.
    if (adress + (buttons.length * width * height / 8) > buf.length)
    {
      adress = buf.length - (buttons.length * width * height / 8);
    }
    adr.setText(String.valueOf(adress));
    hexAddr.setText(Integer.toHexString(adress));
    draw();
  }
/*
 * Переход на значение byteShift вперёд в поле Address 
 */
  private void shift()
  {
    setValues();
    if (adress + (byteShift) > buf.length)
    {
      adress = buf.length - (byteShift);
    }
    // adress still points past the current page. Subtracting the page and adding byteShift moves
    // the view start forward by byteShift, so page start 1000 with shift 8 gives 1008.
    adress = adress - (buttons.length * width * height / 8) + byteShift;
    adr.setText(String.valueOf(adress));
    hexAddr.setText(Integer.toHexString(adress));
    draw();
  }
/*
 * Переход на значение byteShift назад в поле Address 
 */
  private void shift_back()
  {
    setValues();
    // Same as shift but backwards, stopping at 0.
    adress = adress - (buttons.length * width * height / 8) - byteShift;
    if (adress < 0) adress = 0;
    adr.setText(String.valueOf(adress));
    hexAddr.setText(Integer.toHexString(adress));
    draw();
  }
/*
 * Переход к предыдущему кадру
 */
  private void dec()
  {
    setValues();
    // Two pages are subtracted: one to get back to the start of the current page, and one more for
    // the previous page.
    adress = adress - (buttons.length * width * height / 8) * 2;
    if (adress < 0) adress = 0;
    adr.setText(String.valueOf(adress));
    hexAddr.setText(Integer.toHexString(adress));
    draw();
  }
  /*
   * Рисование кнопок
   */
  private void draw()
  {
    // Palette index order is fixed as config colours 3,0,2,1. Index 0 (bit clear) shows config
    // colour 3, and index 1 (bit set) shows config colour 0. draw_byte2 uses indices 2 and 3 as
    // well.
    ImageData data = new ImageData(width, height, 2, new PaletteData(new RGB[]{config.getRGB(3), config.getRGB(0),
                                                                                config.getRGB(2), config.getRGB(1)}));
    for(int but = 0; but < buttons.length;but++) // Перебор кнопок
    {
      if (((Button)buttons[but]).getImage() != null)  // Если на кнопке размещено изображение
      {
        ((Button)buttons[but]).getImage().dispose();  // Удаляем его
      }
      // One frame at one bit per pixel is width*height/8 bytes, such as 8x8 giving 8 bytes. The
      // copy needs adress + frame size <= buf.length, which is why the callers clamp adress before
      // drawing.
      System.arraycopy(buf, adress, font, 0, (width * height / 8)); // Копируем массив 
      // byte_c restarts at 0 for every frame, and draw_byte / draw_byte2 advance it as they
      // consume bytes from font. The cell loops must therefore visit cells in the same order the
      // bytes are stored.
      byte_c = 0;
      // Whole cells only: a height of 20 with item_heigth 1 gives 2 cell rows, and the remaining 4
      // pixel rows are left unpainted.
      for (int y = 0; y < (height/(item_heigth * 8)); y++) // Перебор по количеству элементов сетки и байт
      {
        for (int x = 0; x < (width/(item_width * 8)); x++)
        {
          draw_item_horizont(x, y, data);
        }
      }
      ((Button)buttons[but]).setImage(new Image(null, data)); // Создаём изображение
      ((Button)buttons[but]).setToolTipText(String.valueOf(adress) + " = 0x" + Integer.toHexString(adress));
      // draw advances adress by one frame per button. After a page is drawn, adress already points
      // just past the last shown frame. Every navigation method relies on this: inc simply
      // redraws, and the others first subtract a page. For example, 12 buttons of 128x64 frames
      // (1024 bytes each) move adress by 12288.
      adress = adress + (width * height / 8);
    }
  }
  /*
   * Горизонтальная отрисовка
   */
  private void draw_item_horizont(int x, int y, ImageData data)
  {
    for (int item_y = 0; item_y < item_heigth; item_y++)  // Рисуется до высоты элемента
    {
      for (int item_x = 0; item_x < item_width; item_x++) // Рисуется до ширины элемента
      {
        if (this.twoPlanes)
        {
          this.draw_byte2(item_x * 8 + x * item_width * 4, item_y * 8 + y * item_heigth * 8, data); // Умножить y на item_heigth в 8-ке
        }
        else
        {
          this.draw_byte(item_x * 8 + x * item_width * 8, item_y * 8 + y * item_heigth * 8, data); // Умножить y на item_heigth в 8-ке
        }
      }
    }
  }
  /*
   * Отрисовываем 4 цвета
   */
  private void draw_byte2(int x, int y, ImageData data)
  {
    // Two bytes describe one column of 8 pixels. Bit set in both gives index 1, first only gives
    // 3, second only gives 2, and neither gives 0. Four columns consume 8 bytes, so a cell is only
    // 4 pixels wide here. This is why the caller uses item_width * 4 for x in this mode.
    int byte_x, bit;
    int c = 0;
    for (byte_x = 0; byte_x < 4; byte_x++)
    {
      for (bit = 0; bit < 8; bit++) // Для каждого бита
      {
        int z = 1 << bit; // Маска бита
        if ((this.font[byte_c] & z) == z)
        {
           if ((this.font[byte_c + 1] & z) == z)
           {
            c = 1;
           }
           else
           {
           c = 3;
           }
        }
        else
        {
          if ((this.font[byte_c + 1] & z) == z)
          {
            c = 2;
          }
          else
          {
            c = 0;
          }
        }
        data.setPixel(byte_x + x, bit + y, c); // Рисуем пиксель с координатами x и y
      }
      byte_c+=2;
    }      
  }
  /*
   * Одноцветная отрисовка
   */
  private void draw_byte(int x, int y, ImageData data)
  {
    // Each byte is one pixel column of 8 rows, with bit 0 the top pixel. Eight consecutive bytes
    // make an 8x8 block left to right.
    int byte_x, bit;
    int c = 0;
    for (byte_x = 0; byte_x < 8; byte_x++)
    {
      for (bit = 0; bit < 8; bit++) // Для каждого бита
      {
        int z = 1 << bit; // Маска бита
        if ((this.font[byte_c] & z) == z)
        {
          c = 1;
        }
        else c= 0;
        data.setPixel(byte_x + x, bit + y, c); // Рисуем пиксель с координатами x и y
      }
      byte_c++;
    }
  }
  
  /*
   * Включение и выключение кнопок
   */
  private void setButtonState(boolean state)
  {
    save.setEnabled(state);
    next.setEnabled(state);
    prev.setEnabled(state);
    backshift.setEnabled(state);
    shift.setEnabled(state);
    bytesShift.setEnabled(state);
    adr.setEnabled(state);
    hexAddr.setEnabled(state);
    preset.setEnabled(state);
    widthText.setEnabled(state);
    heigthText.setEnabled(state);
    itemsHeigthText.setEnabled(state);
    itemsWidthText.setEnabled(state);
    textEditorButton.setEnabled(state);
    melodyEditorButton.setEnabled(state);
    animationEditorButton.setEnabled(state);
    importDataButton.setEnabled(state);
    customExportDataButton.setEnabled(state);
    customImportDataButton.setEnabled(state);
    exportDataButton.setEnabled(state);
    portCombo.setEnabled(state);
    flashButton.setEnabled(state);
  }
  /*
   * Слушатель для строк Address, Width, Heigth, Bytes at row
   * Позволяет вводить только цифры с клавиатуры
   */
  private final VerifyListener verify = new VerifyListener()
  {
    public void verifyText(VerifyEvent e) 
    {
      // keyCode 0 is let through because SWT also raises verify events for text set by the
      // program, such as setText, with keyCode 0. Without it the fields could not be filled from
      // code.
      boolean allowed = ((e.keyCode >= '0') && (e.keyCode <= '9')) || (e.keyCode == SWT.CR)
      || (e.keyCode == SWT.BS) || (e.keyCode == SWT.DEL) || ((e.keyCode >= SWT.KEYPAD_0) && (e.keyCode <= SWT.KEYPAD_9))
      || (e.keyCode == 0); // доступны для ввода только цифры и клавиша enter, строка не воспринимает остальной символы
      if (!allowed) e.doit = false;  
    }
  };
  /*
   * Слушатель для строки hexAddr
   */
  private final VerifyListener hexVerify = new VerifyListener()
  {
    public void verifyText(VerifyEvent e) 
    {
      boolean isDigits = (e.keyCode >= '0') && (e.keyCode <= '9') || (e.keyCode >= SWT.KEYPAD_0) && (e.keyCode <= SWT.KEYPAD_9);
      // Hex field also accepts a-f and A-F. keyCode 0 is allowed for programmatic setText, as in
      // verify.
      boolean isControl = (e.keyCode == SWT.DEL) || (e.keyCode == SWT.CR) || (e.keyCode == SWT.BS) || (e.keyCode == SWT.KEYPAD_CR) || (e.keyCode == SWT.ESC) || (e.keyCode == 0);
      boolean isLetter = (e.keyCode >='A') && (e.keyCode <='F') || (e.keyCode >= 'a') && (e.keyCode <= 'f');
      if (!isDigits && !isControl && !isLetter) e.doit = false;  
    }
  };
  /*
   * Класс keylistener. Добавляем возможность использовать клавишу ENTER
   * для перерисовки и смены адреса.
   */
  private final KeyListener keylistener = new KeyListener()
  {
    public void keyPressed(KeyEvent e) 
    {
      // Before an image is loaded there are no frame buttons, and Enter does nothing.
      if (((e.keyCode == SWT.CR) || (e.keyCode == SWT.KEYPAD_CR)) && (buttons != null)) 
        {
        int tempAdress;
        try
        {
          tempAdress = Integer.parseInt(adr.getText()); // Получаем десятичное значение адреса из строки adr
          if (adress != tempAdress)
          {
            adress = tempAdress;
          }
          else
          {
            adress = adress - (buttons.length * width * height / 8);
          }
        }  
        catch (Exception ex)
        {
          adress = adress - (buttons.length * width * height / 8);  
        }
        // A field left empty keeps its value and the ones after it, and init() shows them again.
        try
        {
          width = Integer.parseInt(widthText.getText());
          height = Integer.parseInt(heigthText.getText());
          item_width = Integer.parseInt(itemsWidthText.getText());
          item_heigth = Integer.parseInt(itemsHeigthText.getText());
          byteShift = Integer.parseInt(bytesShift.getText());
        }
        catch (NumberFormatException nfe)
        {
        }
        // Width and height are rounded down to multiples of 8 because drawing works in 8-pixel
        // bytes. For example, 130 becomes 128. Limits are 576x360. Each must hold at least one
        // cell of item_width*8 by item_heigth*8.
        width = width / 8 * 8;
        height = height / 8 * 8;
        // byteShift outside 1..100000 is reset to 1, and item sizes below 1 become 1.
        if ((byteShift < 1) || (byteShift > 100000)) byteShift = 1;
        if (item_width < 1) item_width = 1;
        if (item_heigth < 1) item_heigth = 1;
        if (width > 576) width = 576;
        if (height > 360) height = 360;
        if (width < item_width * 8) width = item_width * 8;
        if (height < item_heigth * 8) height = item_heigth * 8;
        init();
        setStatus("Select first layer");
        first_item = -1;
      }
      if (e.keyCode == SWT.F12) 
        {
        
      }
      
    }
    public void keyReleased(KeyEvent e) 
    {
      
      
    }
  }; 

  /*
   * Выбор сектора для записи данных в телефон
   */
  private void selectSector()
  {
    // The main window is disabled until the selection window is closed by its own nested event
    // loop.
    shell.setEnabled(false);
    Shell shell2 = new Shell(display, SWT.BORDER | SWT.MIN | SWT.MAX);
    shell2.setSize(200, 200); // Установка размеров окна и координат
    shell2.setLocation((display.getPrimaryMonitor().getBounds().width - 200) / 2,
                      (display.getPrimaryMonitor().getBounds().height - 200) / 2);
    shell2.setLayout(new GridLayout(1, true));
    shell2.open();
    while (!shell2.isDisposed()) // Пока окно выбора не закрыто
    {
      if (!display.readAndDispatch())
      {
        display.sleep();
      }
    }
    shell.setEnabled(true);
    shell.setActive();
  }
  /**
   * Метод создаёт массив описателей анимации
   * @param buf Исходный массив FlashImage.
   * @param addr Адрес, по которому найден первый флаг
   * @param count Количество описаний анимации.
   * @return массив описателей анимации
   */
  private ArrayList fillAnimationDescriptionArray(byte[] buf, int addr, int count)
  {
    ArrayList result = new ArrayList();
    for (int i = 0; i < count; i++)
    {
      AnimationDescription tmp = new AnimationDescription(addr, buf);
      addr += tmp.getSize();
      result.add(tmp);
    }
    return result;
  }
  /**
   * Определение начал мелодий и их длин.
   * Перебираем все данные и пытаемся найти в них
   * либо MThd, либо cmid.
   * @param buf Исходный массив FlashImage
   * @param addr1 адрес начала данных, хранящих мелодии
   * @param addr2 адрес конца данных, хранящих мелодии
   * @return новое состояние списка мелодий (с указанием там адресов и длин)
   */
  private ArrayList fillMelodyArray(byte buf[], int addr1, int addr2)
  {
    ArrayList result = new ArrayList();
    int lastAddr = addr1;
    String type = null;
    String lastType = getMelodyType(buf, addr1);
    int lastRef = findReference(buf, addr1);
    // Every offset from addr1 to addr2 inclusive is tested for a header. A melody runs from one
    // header to the next. The last one is closed after the loop and ends at addr2 + 1.
    // getMelodyType reads 4 bytes, so addr2 + 3 must lie inside buf.
    for (; addr1 <= addr2; addr1++)
    {
      type = getMelodyType(buf, addr1);
      if ((type != null) && (lastAddr != addr1))
      {
        MelodyDescription tmp = new MelodyDescription();
        tmp.melody_adr = lastAddr;
        tmp.melody_ref = lastRef;
        tmp.length = addr1 - lastAddr;
        // The length reference is kept only when the 4 bytes after the pointer equal the computed
        // length; otherwise it is 0.
        tmp.length_ref = (getLong(lastRef + 4, buf) == tmp.length) ? (lastRef + 4) : 0;
        tmp.type = lastType;
        Iterator it = config.melodyPresetsList.iterator();
        while (it.hasNext()) 
        {
          ArrayList ar = (ArrayList)it.next();
          // The description comes from the preset whose address equals the melody start. If
          // several match, the last one wins.
          if (((Integer)ar.get(1)).intValue() == tmp.melody_adr)
          {
            tmp.description = (String)ar.get(0);
          }
        }
        result.add(tmp);
        lastRef = findReference(buf, addr1);
        lastAddr = addr1;
        lastType = type;
      }
    }
    // Последняя мелодия всегда добавится не в цикле, поэтому сразу добавляем её
    MelodyDescription tmp = new MelodyDescription();
    tmp.melody_adr = lastAddr;
    tmp.melody_ref = lastRef;
    tmp.length = addr1 - lastAddr;
    tmp.length_ref = (getLong(lastRef + 4, buf) == tmp.length) ? (lastRef + 4) : 0;
    tmp.type = lastType;
    Iterator it = config.melodyPresetsList.iterator();
    while (it.hasNext()) 
    {
      ArrayList ar = (ArrayList)it.next();
      if (((Integer)ar.get(1)).intValue() == tmp.melody_adr)
      {
        tmp.description = (String)ar.get(0);
      }
    }
    result.add(tmp);
    return result;  
  }
  /**
   * Ищет, в каком месте данных находится ссылка на найденную мелодию.
   * Проще говоря, ищет первое вхождение addr. Если не найдёт, вернёт 0.
   * @param buf Исходный массив FlashImage
   * @param addr адрес мелодии, ссылка на неё должна быть найдена
   * @return 0 если ссылка не была найдена
   */
  private int findReference(byte buf[], int addr)
  {
    int result = 0;
    // Returns the first offset holding addr as a little-endian 4-byte value. 0 means both not
    // found and a match at offset 0.
    for (int i = 0; i < buf.length - 4; i++)
    {
      if (getLong(i, buf) == addr)
      {
        result = i;
        break;
      }
    }
    return result;
  }
  
  private String getMelodyType(byte buf[], int addr)
  {
    String result = null;
    if ((buf[0 + addr] == 'c') && (buf[1 + addr] == 'm') && (buf[2 + addr] == 'i') && (buf[3 + addr] == 'd')) result = "pmd";
    if ((buf[0 + addr] == 'M') && (buf[1 + addr] == 'T') && (buf[2 + addr] == 'h') && (buf[3 + addr] == 'd')) result = "mid";
    return result;    
  }  
  /**
   * Метод, предназначенный для получения числа размером 4 байта
   * в little-endian из массива байт.
   * @param addr адрес, начиная с которого считываем значение
   * @param buf массив байт
   * @return значение
   */
  private int getLong(int addr, byte buf[])
  {
    // Little-endian: bytes 78 56 34 12 give 0x12345678. The & 0xFF stops sign extension of
    // negative bytes.
    return ((buf[addr] & 0xFF) | ((buf[addr + 1] & 0xFF) << 8) | ((buf[addr + 2] & 0xFF) << 16) | ((buf[addr + 3] & 0xFF) << 24));
  }
  /**
   * Метод для прошивки телефона.
   * Найти, какие сектора отличаются от исходных.
   * Загрузить таблицу переадресации и исполняемый завлоадер, передать исходные данные и указать необходимый номер сектора.
   */
  private void flash()
  {
    Vector transactionVector = new Vector();
    transactionVector.add(Transaction.addTransaction(FlashHU6X8.HU6X8COMMAND_DM_MODE,
                                                     FlashHU6X8.HU6X8COMMAND_DM_MODE_ANSWER, 0,
                                                     "Switching to DM mode..."));
    transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_GET_ESN), null, 0, null));
    transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_GET_VERSION), null, 0, null));
    transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE1), FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE1), 0, null));
    // The phone restarts after the second update command: 5000 ms after it, then a transaction
    // that sends and expects nothing waits 2000 ms more before the sector transfers start.
    transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE2), FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE2), 5000, null));
    transactionVector.add(Transaction.addTransaction(null, null, 2000, null));
    int sectorCount = 0;
    // The scan starts at 0x00010000, so the first 64 KiB of the image is never compared and never
    // sent. On the first differing byte, c is raised to the last offset of its 64 KiB sector, and
    // the loop's c++ then jumps to the next sector start. Each changed sector is therefore queued
    // exactly once, however many bytes in it differ.
    for (int c = 0x00010000; c < buf.length; c++)
    {
      if (buf[c] != original[c])
      {
        sectorCount++;
        c = c | 0x0000FFFF;
        byte sector[] = new byte[65536];
        // c & 0xFFFF0000 is the sector start. For example, a change at 0x23456 gives c = 0x2FFFF
        // and a copy from 0x20000 of 65536 bytes. The copy assumes buf extends to the end of that
        // sector.
        System.arraycopy(buf, c & 0xFFFF0000, sector, 0, 65536);
        // For every changed sector the order is fixed: sector data at STARTMEMORY_SECTOR, then the
        // flash loader at STARTMEMORY_LOADER, then the execute command, then the sector number
        // byte, then a zero byte. The loader is sent again for each sector.
        transactionVector.addAll(this.transferDataBlock(sector, sector.length, STARTMEMORY_SECTOR, "Load relocation table..."));
        transactionVector.addAll(this.transferDataBlock(FlashHU6X8.FLASHER, FlashHU6X8.FLASHER.length, STARTMEMORY_LOADER, "Load flashloader..."));
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_EXECUTEFLASHER),
                                                         FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL),
                                                         0,
                                                         "Execute flashloader..."));
        // c >> 16 is the sector index, 0x2FFFF giving 2. makeByteArray keeps only the low 8 bits
        // via byteValue, so indices above 255 wrap.
        transactionVector.add(Transaction.addTransaction(makeByteArray(new Integer(c >> 16)), null, 0, null));
        transactionVector.add(Transaction.addTransaction(makeByteArray(new Integer(0)), null, 0, null));
      }
    }
    // When nothing differs from the loaded copy, no transaction is sent, no thread is started and
    // no file is written.
    if (sectorCount == 0) return; // Незачем прошивать, что не менялось
    transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_RESET),
                                                     FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL),
                                                     0, null));
    HuEditorFlashHU6x8Interface flashInterface = new HuEditorFlashHU6x8Interface(this);
    FlashHU6X8 flashThread = new FlashHU6X8(transactionVector, flashInterface);
    flashThread.setDebug(DEBUG);
    // The flashing thread runs alone from here. The file writing below happens at the same time on
    // the UI thread and does not wait for the phone. Progress comes back through the *Async
    // methods.
    flashThread.start();
    try // Затем заменяем название файла на *_changed.bin и записываем измененный flash образ
    {
      // The .cfg next to the loaded image is copied under the new _changed name, so that loading
      // the written image later finds a matching configuration. If the .cfg is missing, or the
      // image name has no extension, the exception skips the image write as well.
      String configFilename = filename.substring(0, filename.lastIndexOf('.'))+".cfg";
      byte tmp[];
      try (FileInputStream configFile = new FileInputStream(configFilename))
      {
        tmp = new byte[configFile.available()];
        configFile.read(tmp);
      }
      filename = filename.substring(0, filename.lastIndexOf('.'))+"_changed.bin";
      try (FileOutputStream fileOutput = new FileOutputStream(filename))
      {
        fileOutput.write(buf);
      }
      // After this copy, original equals buf, so the next flash sends only sectors changed after
      // this point.
      System.arraycopy(buf, 0, original, 0, buf.length);
      configFilename = filename.substring(0, filename.lastIndexOf('.'))+".cfg";
      try (FileOutputStream configFile2 = new FileOutputStream(configFilename))
      {
        configFile2.write(tmp);
      }
      shell.setText("HuEditor - " + filename); // Меняем название программы
    }
    catch (IOException | StringIndexOutOfBoundsException e1)
    {
      e1.printStackTrace();
    }
    
  }
  
  /*
   * Подготовить блок данных для последующего переноса целиком в телефон.
   */
  private Vector transferDataBlock(byte[] buf, int length, int start, String status)
  {
    Vector result = new Vector();
    Vector v = FlashHU6X8.makeDataBlocks(buf, start, length);
    for (int i = 0; i < v.size(); i++)
    {
      // Each block must be answered with the success command. Only the first block carries the
      // status text.
      result.add(Transaction.addTransaction((byte[])v.get(i), FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL), 0, ((i == 0) ? status : null)));
    }
    return result;
  }
  
  private byte[] makeByteArray(Object obj)
  {
    // Only the low 8 bits of the Integer are kept. Any other type gives null.
    if (obj instanceof Integer) return new byte[]{((Integer)obj).byteValue()};
    return null;
  }
  
  public String getComPortString()
  {
    return comPortString;
  }
  
  public void setCanExit(boolean canExit)
  {
    this.canExit = canExit;
  }
 
  private Display display;   // Область вывода
  private byte buf[];        // Flash образ в памяти
  private byte original[];   // Исходный образ в памяти
  private byte font[];       // Графический шрифт
  private int width;         // Ширина изображения
  private int height;        // Высота изображения
  private int item_heigth;   // Высота элемента
  private int item_width;    // Ширина элемента
  private int byte_c;        // Счетчик байт изображения
  private int adress;        // Адрес начала изображения
  private int first_item=-1; // первый байт
  private int byteShift;      // Размер смешения

  private String filename = ""; // Имя файла flash-образа
  private boolean twoPlanes;    // Используется ли помимо 0 и 1 ещё 2 и 3 цвета
   
  private HuEditorConfig config; // Настроечный файл

}
