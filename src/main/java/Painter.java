/*
 * Opens an SWT editor over a 2-bit image held as two bit planes in byte arrays. load_image decodes
 * the arrays into a four-index ImageData. Clicks and right-button drags cycle pixel indices
 * through paint, and on Save and close save_image encodes the image back into the same arrays. Two
 * images are kept in step, image at real size and image_zoomed enlarged by zoom, and each edit,
 * load or restore rebuilds both and repaints the canvas, whose Paint handler also puts image on
 * the preview button. Loading a picture file runs it through JIU gray conversion, resampling or
 * cropping and padding, and error-diffusion dithering onto the config colours. The constructor
 * itself runs the event loop, so it returns only after the window closes.
 */
import net.sourceforge.jiu.color.dithering.ErrorDiffusionDithering;
import net.sourceforge.jiu.color.promotion.PromotionRGB24;
import net.sourceforge.jiu.color.quantization.ArbitraryPaletteQuantizer;
import net.sourceforge.jiu.color.reduction.RGBToGrayConversion;
import net.sourceforge.jiu.data.BilevelImage;
import net.sourceforge.jiu.data.Gray8Image;
import net.sourceforge.jiu.data.Palette;
import net.sourceforge.jiu.data.PalettedIntegerImage;
import net.sourceforge.jiu.data.PixelImage;
import net.sourceforge.jiu.data.RGB24Image;
import net.sourceforge.jiu.geometry.Crop;
import net.sourceforge.jiu.geometry.Resample;
import net.sourceforge.jiu.gui.awt.ToolkitLoader;

import objects.HuEditorConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

public class Painter {

	/**
	 * First bit plane. A set bit alone means index 1, and set together with the matching bit of
	 * buffer2 it means index 0.
	 */
	byte[] buffer;
	/**
	 * Second bit plane. A set bit alone means index 2, and neither bit set means index 3.
	 */
	byte[] buffer2;
	
	
	/**
	 * Pixel size of the image. load_image and save_image walk it in tiles of item_width*8 by
	 * item_heigth*8, so only whole tiles are read or written.
	 */
	int width;
	int height;
	int item_width, item_heigth;
	int w, b;
	String filename;
	Image image;
	Shell shell;
	Shell tool;
	
	/**
	 * Running byte index into both planes. It is reset to 0 at the start of load_image and
	 * save_image and advances once per 8-pixel column.
	 */
	int byte_c;
	/**
	 * Colour index being written, shared scratch for paint and load_image.
	 */
	int c;
	
	/**
	 * Magnification of image_zoomed, kept in step with the zoom combo, whose default item 3 is 8.
	 */
	int zoom;
	Canvas canvas;
	int ix;
	Button preview;
	boolean save_file = false;
	byte[] buffer_old;
	byte[] buffer_old2;
	/**
	 * True while the right button is held; mouseMove paints only then.
	 */
	boolean down;
	Image image_zoomed;
	byte move;
	boolean painting = false;
	Point paint_coor = new Point(0,0); 
	private FileDialog fileLoad, fileSave;
	/**
	 * When set, pixels keep to indices 0 and 3: load_image and paint fold 1 and 2 into 0, and the
	 * load-time dithering uses two levels.
	 */
	boolean one_color;
	
	private Combo ditheringTypeCombo ;
	private Button cropCheckButton ;
	private Combo resampleTypeCombo ;
	private HuEditorConfig config; 

	/**
	 * Keeps the caller's arrays themselves, not copies, so save_image later writes the result into
	 * them. It must run on a thread that owns a Display, since Display.getCurrent() is used
	 * throughout. It blocks in its own event loop until the main shell is disposed.
	 */
	public Painter (byte[] buf, byte[] buf2, int width, int heigth, int item_width, int item_heigth, boolean one_clr, HuEditorConfig config)
	{
	buffer = buf;
	buffer_old = buf;
	buffer2 = buf2;
	buffer_old2 = buf2;
	one_color = one_clr;
	this.width = width;
	this.height = heigth;
	this.item_width = item_width;
	this.item_heigth = item_heigth;
	this.zoom = 8;
	this.config = config;
	
	// shell_init must come first, because create adds widgets and listeners to shell and tool.
	shell_init();
	create();	
	shell.open(); 
	
	tool.open();
	while(!shell.isDisposed())
	{
		if(!Display.getCurrent().readAndDispatch())
			Display.getCurrent().sleep();
	}
	tool.dispose();
	// save_file is set only by the Save and close button, so closing the window any other way
	// leaves the buffers as they were.
	if(save_file)
		save_image();
	}
	
	/**
	 * The main window is kept at least 960x250. The preview window is sized from the image: its
	 * width is at least 95 plus 25, and its height is 80 for images under 30 rows, otherwise
	 * height plus 50.
	 */
	public void shell_init()	//initialize shell (main shell)
	{
		shell = new Shell (Display.getCurrent(),SWT.BORDER | SWT.MAX | SWT.MIN | SWT.RESIZE);	//primary window (for work area etc)
		shell.setSize(960, 540);
		// Places the main window near the middle of the primary monitor.
		shell.setLocation((Display.getCurrent().getPrimaryMonitor().getBounds().width-960)/2, (Display.getCurrent().getPrimaryMonitor().getBounds().height-480)/2);
		filename = "BinPainter";
		shell.setText(filename);
		shell.setLayout(new GridLayout(1,false));	
		shell.addListener(SWT.Resize, new Listener() {	//if shell is resized and size is too small, resizes to the values below
			public void handleEvent (Event e) 
			{
				if(shell.getBounds().width<960)
					shell.setSize(960, shell.getBounds().height);
				if(shell.getBounds().height<250)
		        	shell.setSize(shell.getBounds().width, 250);
			}
		}); 
		tool = new Shell(shell, SWT.ON_TOP | SWT.MIN);	//preview tool window
		int w;
		if(width<95)
			w = 95;
		else
			w = width;
		w+=25;
		int h;
		if(height<30)
			h = 80;
		else h = height+50;
		tool.setSize(w,h);
		// Puts the preview near the top right corner, 120 pixels in from the right edge of the
		// primary monitor.
		tool.setLocation(Display.getCurrent().getPrimaryMonitor().getBounds().width-w-120, 20);
		tool.setText("Preview");
		tool.setLayout(new GridLayout(1, false));
	}
	
	public void create()	//createing all elements
	{
	
		move = 0;
		// Vetoing SWT.Close keeps the preview window from being closed on its own, so "Preview" can
		// only minimize and restore it.
		tool.addListener(SWT.Close, new Listener (){
			public void handleEvent(Event event)
			{
			event.doit = false;
			}

		});

		// Both images must exist before any listener runs, since the handlers below dispose and
		// draw them.
		image = load_image();	//creating image from the buffers
		image_zoomed = zoom(image, zoom);	
		
		Group menu = new Group(shell, SWT.FLAT);
		// Ten columns, one per control on the first row; menu2 then spans all ten as a second row.
		menu.setLayout(new GridLayout(10, false));
		menu.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group work_area = new Group(shell,SWT.FLAT | SWT.H_SCROLL);
		work_area.setLayout(new GridLayout(1,false));
		work_area.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		canvas = new Canvas(work_area, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		canvas.setLayout(new GridLayout(1,false));
		canvas.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		preview = new Button(tool, SWT.FLAT);
		preview.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		
		// Top-left of the zoomed image in canvas coordinates, zero or negative once scrolled.
		// Mouse handlers subtract it to get image pixels, and the Paint handler draws at it.
		final Point origin = new Point (0,0);
		
		Label x_coor = new Label(menu, SWT.BORDER);
		x_coor.setText("X position:         ");
		Label y_coor = new Label(menu, SWT.BORDER);
		y_coor.setText("Y position:         ");
		Label zoom_label = new Label(menu, SWT.FLAT);
		zoom_label.setText(" Zoom: ");
		final Combo zoom_change = new Combo(menu, SWT.BORDER);
		zoom_change.setItems(new String[] { "1", "2","4","8","16","32" });
		zoom_change.select(3);
		Button restore = new Button(menu, SWT.FLAT);
		restore.setText(" Restore image");
		Button save = new Button(menu, SWT.FLAT);
		save.setText("Save");
		Button load = new Button(menu, SWT.FLAT);
		load.setText("Load");
		Button view = new Button(menu, SWT.FLAT);
		view.setText("Preview");
		view.addSelectionListener(new SelectionAdapter(){
			
			public void widgetSelected(SelectionEvent e)
			{	
				tool.setMinimized(!tool.getMinimized());
			}
		});
		Label space_label = new Label(menu, SWT.FLAT);
		space_label.setText("        ");
		
		fileLoad = new FileDialog(shell, SWT.OPEN);
		fileLoad.setText("Open file");
		fileLoad.setFilterPath(""); 
		fileLoad.setFilterExtensions (new String []{"*.*", "*.bmp", "*.gif", "*.png", "*.jpg", "*.jpeg"});
		
		fileSave = new FileDialog(shell, SWT.SAVE);
		fileSave.setText("Save file");
		fileSave.setFilterPath(""); 
		fileSave.setFilterExtensions (new String []{"*.bmp"});
		filename = "BinPainter.bmp";
		
		// Writes the unzoomed image as BMP; the byte buffers are not touched. A cancelled dialog
		// returns null and nothing is written.
		save.addSelectionListener(new SelectionAdapter(){	//saving image to file
			
			public void widgetSelected(SelectionEvent e)
			{	
				filename = fileSave.open();
				if(filename!=null)
				{
				ImageLoader imageLoader = new ImageLoader();
				imageLoader.data = new ImageData[] {image.getImageData()};
				imageLoader.save(filename, SWT.IMAGE_BMP);
				}
			}
		});
		
		// Replaces the on-screen image with a converted copy of the chosen file. If conversion
		// returns null the current image stays, and the buffers change only later through
		// save_image.
		load.addSelectionListener(new SelectionAdapter(){ //loading image
			
			public void widgetSelected(SelectionEvent e)
			{	
				filename = fileLoad.open();
				if(filename!=null)
				{
    			    	PixelImage pixeldata = ToolkitLoader.loadViaToolkitOrCodecs(filename);
				ImageData data = getImageDataFromPixelImage(pixeldata);
				if(data!=null)
				{
				image.dispose();
				image_zoomed.dispose();
				image = new Image(null, data);
				image_zoomed = zoom(image, zoom);
				canvas.redraw();
				}
				}
			}
		});
		
		Button saveb = new Button(menu, SWT.FLAT);
		saveb.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		saveb.setText("Save and close");
		saveb.addSelectionListener(new SelectionAdapter(){	//saves variable (var save_file) to inform that image should be saved when disposing window
			
			public void widgetSelected(SelectionEvent e)
			{	
				// save_file starts false and the shell is disposed at once, so this sets it to
				// true; the dispose ends the constructor's event loop.
				save_file=!save_file;
				shell.dispose();
			}
		});
		
		Composite menu2 = new Composite(menu, SWT.FLAT);
		menu2.setLayout(new GridLayout(5,false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=10;
		menu2.setLayoutData(gd);
		
		Label ditheringTypeLabel = new Label(menu2,SWT.FLAT);
		ditheringTypeLabel.setText("Dithering type: ");
		ditheringTypeCombo = new Combo (menu2, SWT.READ_ONLY);
	    ditheringTypeCombo.add("TYPE_FLOYD_STEINBERG");
	    ditheringTypeCombo.add("TYPE_STUCKI");
	    ditheringTypeCombo.add("TYPE_BURKES");
	    ditheringTypeCombo.add("TYPE_SIERRA");
	    ditheringTypeCombo.add("TYPE_JARVIS_JUDICE_NINKE");
	    ditheringTypeCombo.add("TYPE_STEVENSON_ARCE");
	    ditheringTypeCombo.select (0);
	    
		Label resampleTypeLabel = new Label(menu2,SWT.FLAT);
		resampleTypeLabel.setText("Resample type: ");
		resampleTypeCombo = new Combo (menu2, SWT.READ_ONLY);
		resampleTypeCombo.add("FILTER_TYPE_B_SPLINE");
		resampleTypeCombo.add("FILTER_TYPE_BELL");
		resampleTypeCombo.add("FILTER_TYPE_BOX");
		resampleTypeCombo.add("FILTER_TYPE_HERMITE");
		resampleTypeCombo.add("FILTER_TYPE_LANCZOS3");
		resampleTypeCombo.add("FILTER_TYPE_MITCHELL");
		resampleTypeCombo.add("FILTER_TYPE_TRIANGLE");
		resampleTypeCombo.select(0);
		
		// Checked by default, so loaded pictures are cropped or padded to size rather than
		// resampled.
		cropCheckButton = new Button(menu2, SWT.CHECK );
		cropCheckButton .setText("Crop image");
		cropCheckButton.setSelection(true);
	    
		// The buffers are written only by save_image after the window closes, so rebuilding from
		// them discards every paint and load made so far.
		restore.addSelectionListener(new SelectionAdapter(){	//restoring image
			
			public void widgetSelected(SelectionEvent e)
			{	
				image.dispose();
				image_zoomed.dispose();
				image = load_image();	//creating image from the buffers
				image_zoomed = zoom(image, zoom);
				canvas.redraw();
			}
		});
		
		final ScrollBar hBar = canvas.getHorizontalBar();
		final ScrollBar vBar = canvas.getVerticalBar();
		
		// Only image_zoomed is rebuilt; firing Resize on the canvas recomputes the scroll bars for
		// the new size and redraws.
		zoom_change.addSelectionListener(new SelectionAdapter(){	//changes zooms
			
			public void widgetSelected(SelectionEvent e)
			{	
				switch(zoom_change.getSelectionIndex())
				{
					case 0: zoom = 1; break;
					case 1: zoom = 2; break;
					case 2: zoom = 4; break;
					case 3: zoom = 8; break;
					case 4: zoom = 16; break;
					case 5: zoom = 32; break;
				 }
					image_zoomed.dispose();
					image_zoomed = zoom(image, zoom);
					canvas.notifyListeners (SWT.Resize, new Event ());
			}
		});
		
		canvas.addMouseListener(new MouseListener() {
			public void mouseDoubleClick(MouseEvent e) {
			}
			
			// Any button pressed inside the bounds test paints one pixel, moving it one step
			// through the indices; the right button also arms drag painting.
			public void mouseDown(MouseEvent e) {
				if(e.button==3)
				down = true;
				if(e.button==1)
				{
					
				}
				boolean b = ((e.x/zoom)<width& (e.y/zoom)<height
			              & (e.x/zoom)>=0 & (e.y/zoom)>=0);
				if(b)
				{
					paint((e.x - origin.x)/zoom, (e.y - origin.y)/zoom);	//executing paint in image
				}
			}

			// Releasing resets the drag counter, so the next drag starts counting from 0.
			public void mouseUp(MouseEvent e) {
				if(e.button==3)
				{
				down = false;
				}
				move = 0;
				if(e.button==1)
				painting = false;
			}
		});
		canvas.addMouseMoveListener(new MouseMoveListener(){

			// While the right button is held, a pixel is painted only when move equals 1. The
			// counter then runs on and wraps at zoom, or at 2 at zoom 1 so that it still reaches 1,
			// so each move event does not cycle a pixel's colour again. mouseUp resets the counter.
			public void mouseMove(MouseEvent e) {	//draging mouse with painting
				if(down)
					{
					if(move==1)
					{
						boolean b = ((e.x/zoom)<width& (e.y/zoom)<height
					              & (e.x/zoom)>=0 & (e.y/zoom)>=0);
						if(b)
						{
							paint((e.x - origin.x)/zoom, (e.y - origin.y)/zoom);
							move++;
						}
					}
					else
					{
						move++;
						if(move>=Math.max(zoom, 2))
							move=0;
					}
					}
				// The position labels update on every move inside the image, painting or not.
				boolean b = ((e.x/zoom)<width& (e.y/zoom)<height
              & (e.x/zoom)>=0 & (e.y/zoom)>=0);
				if(b) {
				x_coor.setText("X position: "+String.valueOf((e.x-origin.x)/zoom));
				y_coor.setText("Y position: "+String.valueOf((e.y-origin.y)/zoom));
				}
				}
		});
			
		// scroll moves the pixels already on screen by the difference between the new and the old
		// origin, then the origin is stored. Moving the bar from 0 to 40 gives destX = -40,
		// shifting the content 40 pixels left.
		hBar.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				int hSelection = hBar.getSelection ();
				int destX = -hSelection - origin.x;
				Rectangle rect = image_zoomed.getBounds ();
				canvas.scroll (destX, 0, 0, 0, rect.width, rect.height, false);
				origin.x = -hSelection;
			}
		});
		vBar.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				int vSelection = vBar.getSelection ();
				int destY = -vSelection - origin.y;
				Rectangle rect = image_zoomed.getBounds ();
				canvas.scroll (0, destY, 0, 0, rect.width, rect.height, false);
				origin.y = -vSelection;
			}
		});
		// The bar range is the zoomed image size and the thumb the visible part. If the selection
		// sits at or past the last page the origin follows it, and when the image fits (page <= 0)
		// it goes back to 0.
		canvas.addListener (SWT.Resize,  new Listener () {	
			public void handleEvent (Event e) {
				Rectangle rect = image.getBounds ();
				rect.height = image_zoomed.getImageData().height;
				rect.width = image_zoomed.getImageData().width;
				Rectangle client = canvas.getClientArea ();
				hBar.setMaximum (rect.width);
				vBar.setMaximum (rect.height);
				hBar.setThumb (Math.min (rect.width, client.width));
				vBar.setThumb (Math.min (rect.height, client.height));
				int hPage = rect.width - client.width;
				int vPage = rect.height - client.height;
				int hSelection = hBar.getSelection ();
				int vSelection = vBar.getSelection ();
				if (hSelection >= hPage) {
					if (hPage <= 0) hSelection = 0;
					origin.x = -hSelection;
				}
				if (vSelection >= vPage) {
					if (vPage <= 0) vSelection = 0;
					origin.y = -vSelection;
				}
				canvas.redraw ();
			}
		});
		// Draws the zoomed image at origin and fills the uncovered strips right and below with the
		// GC background, so no stale pixels stay visible after zooming out.
		canvas.addListener (SWT.Paint,  new Listener () {	//drawing image
			public void handleEvent (Event e) {
				GC gc =e.gc;
				gc.drawImage(image_zoomed, origin.x, origin.y);		
				Rectangle rect = image_zoomed.getBounds ();
				Rectangle client = canvas.getClientArea ();
				int marginWidth = client.width - rect.width;
				if (marginWidth > 0) {
					gc.fillRectangle(rect.width, 0, marginWidth, client.height);
				}
				int marginHeight = client.height - rect.height;
				if (marginHeight > 0) {
					gc.fillRectangle(0, rect.height, client.width, marginHeight);
				
				}
				// The preview button shows the unzoomed image, refreshed on each canvas paint.
				preview.setImage(image);
				
			}
		});
	}
	
	/**
	 * Turns a loaded picture into a 2-bit ImageData the size of image. It converts to 8-bit gray,
	 * fits the size, then error-diffuses onto the config colours. Any exception gives null, which
	 * the Load handler treats as no change.
	 */
	private ImageData getImageDataFromPixelImage(PixelImage inputImage)
	{
		ImageData imageData = null;
		try
		{
			RGBToGrayConversion rgbConversion = new RGBToGrayConversion ();
			rgbConversion.setInputImage (inputImage) ;
			rgbConversion.process ();
			Gray8Image outputImage1 = (Gray8Image) rgbConversion.getOutputImage ();

			// Resampling happens only when the sizes differ and Crop image is unchecked. It
			// stretches to the exact target size, so the aspect ratio may change.
			if(((outputImage1.getWidth()!=image.getImageData().width) || (outputImage1.getHeight()!=image.getImageData().height)) && !cropCheckButton.getSelection())
			{

				Resample resample = new Resample();
				resample.setInputImage(outputImage1);
				resample.setSize(image.getImageData().width, image.getImageData().height);

				switch(resampleTypeCombo.getSelectionIndex())
				{
				case 0: resample.setFilter(Resample.FILTER_TYPE_B_SPLINE); break;
				case 1: resample.setFilter(Resample.FILTER_TYPE_BELL); break;
				case 2: resample.setFilter(Resample.FILTER_TYPE_BOX); break;
				case 3: resample.setFilter(Resample.FILTER_TYPE_HERMITE); break;
				case 4: resample.setFilter(Resample.FILTER_TYPE_LANCZOS3); break;
				case 5: resample.setFilter(Resample.FILTER_TYPE_MITCHELL); break;
				case 6: resample.setFilter(Resample.FILTER_TYPE_TRIANGLE); break;
				}
				
				resample.process();
				outputImage1 = (Gray8Image)resample.getOutputImage();
			}
			else
			{
				// Otherwise the picture is fitted by cropping and padding. Equal sizes with
				// cropping off also come here, and the crop then covers the whole picture.
				if((outputImage1.getWidth()>=image.getImageData().width) && (outputImage1.getHeight()>=image.getImageData().height))
				{
					/* crop image */
					Crop cropImage = new Crop();
					cropImage.setInputImage(outputImage1);
					// Crop bounds are inclusive corners. For example, 101 columns into 64 gives x1
					// = 18 and x2 = 18 + 64 - 1 = 81, which is 64 columns.
					cropImage.setBounds((outputImage1.getWidth()-image.getImageData().width)/2,
										(outputImage1.getHeight()-image.getImageData().height)/2,
										(outputImage1.getWidth()-image.getImageData().width)/2+image.getImageData().width-1,
										(outputImage1.getHeight()-image.getImageData().height)/2+image.getImageData().height-1);
					
					cropImage.process();
					outputImage1 = (Gray8Image) cropImage.getOutputImage();
				}
				else
				{
					// Larger in one direction only: that direction is cropped to its centre and
					// the other kept whole. For example, 200x40 into 128x64 gives x1 = 36, x2 =
					// 163, y1 = 0, y2 = 39.
					if((outputImage1.getWidth()>image.getImageData().width) || (outputImage1.getHeight()>image.getImageData().height))
					{
						/* crop image */
						int x1 = outputImage1.getWidth()>image.getImageData().width?(outputImage1.getWidth()-image.getImageData().width)/2:0;
						int y1 = outputImage1.getHeight()>image.getImageData().height?(outputImage1.getHeight()-image.getImageData().height)/2:0;
						int x2 = (outputImage1.getWidth()>image.getImageData().width)?x1+image.getImageData().width-1:outputImage1.getWidth()-1;
						int y2 = (outputImage1.getHeight()>image.getImageData().height)?y1+image.getImageData().height-1:outputImage1.getHeight()-1;
						Crop cropImage = new Crop();
						cropImage.setInputImage(outputImage1);
						cropImage.setBounds(x1,y1,x2,y2);
						cropImage.process();
						outputImage1 = (Gray8Image) cropImage.getOutputImage();
					}
					/* enlarge image */
					Gray8Image inputCopyImage = (Gray8Image) outputImage1.createCopy();
				    outputImage1 = (Gray8Image) outputImage1.createCompatibleImage (image.getImageData().width, image.getImageData().height);
				    for (int x = 0 ; x < outputImage1.getWidth() ; x++)
					{
					    for (int y = 0 ; y < outputImage1.getHeight() ; y++)
					    {
					    	outputImage1.putWhite(x, y);
					    }
					}
				    int xOffset = (image.getImageData().width - inputCopyImage.getWidth()) / 2;
				    int yOffset = (image.getImageData().height - inputCopyImage.getHeight()) / 2;
				    for (int x = 0 ; x < inputCopyImage.getWidth(); x++)
					{
					    for (int y = 0 ; y < inputCopyImage.getHeight(); y++)
					    {
					    	outputImage1.putSample(x+xOffset, y+yOffset, inputCopyImage.getSample(x, y));
					    }
					}
				}
			}
							
			ErrorDiffusionDithering edd = new ErrorDiffusionDithering ();
			// The template follows the dithering combo's index, in the same order as its items.
			switch(ditheringTypeCombo.getSelectionIndex())
			{
			case 0: edd.setTemplateType (ErrorDiffusionDithering.TYPE_FLOYD_STEINBERG); break;
			case 1: edd.setTemplateType (ErrorDiffusionDithering.TYPE_STUCKI); break;
			case 2: edd.setTemplateType (ErrorDiffusionDithering.TYPE_BURKES); break;
			case 3: edd.setTemplateType (ErrorDiffusionDithering.TYPE_SIERRA); break;
			case 4: edd.setTemplateType (ErrorDiffusionDithering.TYPE_JARVIS_JUDICE_NINKE); break;
			case 5: edd.setTemplateType (ErrorDiffusionDithering.TYPE_STEVENSON_ARCE); break;
			}

			// Either dithers the gray picture to 1 or 2 gray bits, or dithers it in RGB against a
			// palette of the config colours.
			if(config.grayscaledDithering)
			{
			edd.setGrayscaleOutputBits (one_color ? 1: 2);
			edd.setInputImage (outputImage1);
			edd.process ();
			imageData = new ImageData(outputImage1.getWidth(), outputImage1.getHeight(), 2, new PaletteData(new RGB[]{config.getRGB(0), config.getRGB(1), config.getRGB(2), config.getRGB(3)}));
			if(!one_color)
			{
			Gray8Image outputImage2 = (Gray8Image) edd.getOutputImage();
			for (int x = 0 ; x < outputImage2.getWidth() ; x++)
			{
				for (int y = 0 ; y < outputImage2.getHeight() ; y++)
				{
		        	// Shifting the 8-bit sample right by 6 maps 0..255 onto the indices 0..3, e.g.
		        	// 170 >> 6 = 2.
		        	imageData.setPixel(x, y, outputImage2.getSample(x, y)>>6);
				}
			}
			}
			else
			{
				BilevelImage outputImage2 = (BilevelImage) edd.getOutputImage();
				for (int x = 0 ; x < outputImage2.getWidth() ; x++)
				{
					for (int y = 0 ; y < outputImage2.getHeight() ; y++)
					{
		        		// A set sample becomes index 3 and any other becomes 0, the two indices
		        		// one_color allows.
		        		imageData.setPixel(x, y,(outputImage2.getSample(x, y)==1)?3:0);
					}
				}
			}
			}
			else
			{
				// The palette quantizer takes RGB input, so the gray picture is promoted to RGB24
				// first.
				PromotionRGB24 pr = new PromotionRGB24();
				pr.setInputImage(outputImage1);
				pr.process();
				RGB24Image outputImage3 = (RGB24Image) pr.getOutputImage();
				// In one_color mode the palette holds only config colours 0 and 1.
				Palette palette = new Palette((one_color)?2:4);
		        for (int c = 0 ; c < ((one_color)?2:4) ; c++) {
		            palette.put(c, config.getRGB(c).red, config.getRGB(c).green, config.getRGB(c).blue);}
		        ArbitraryPaletteQuantizer q = new ArbitraryPaletteQuantizer (palette);
		        q.setInputImage (outputImage3);
		        edd.setInputImage(outputImage3);
		        edd.setQuantizer(q);
		        edd.process ();
		        imageData = new ImageData(outputImage1.getWidth(), outputImage1.getHeight(),2,new PaletteData(new RGB[]{config.getRGB(0), config.getRGB(1), config.getRGB(2), config.getRGB(3)}));
		        PalettedIntegerImage outputImage2 = (PalettedIntegerImage) edd.getOutputImage();
				for (int x = 0 ; x < outputImage2.getWidth() ; x++)
				{
					for (int y = 0 ; y < outputImage2.getHeight() ; y++)
					{
			        	// In one_color mode palette index 1 is stored as 3, keeping pixels to 0
			        	// and 3. Otherwise the palette index is used as is.
			        	imageData.setPixel(x, y, one_color?(outputImage2.getSample(x, y)==1)?3:0:outputImage2.getSample(x, y));
					}
				}
			}
		} catch (Exception ex) {
			return null;
		}

		return imageData;
	}
	
	/**
	 * Cycles one pixel down through the indices, 3 to 2 to 1 to 0 and back to 3, and writes it
	 * into both images. In one_color mode 1 and 2 fold into 0, so the pixel toggles: from 0, c =
	 * -1 wraps to 3; from 3, c = 2 folds to 0. x and y must lie inside width by height.
	 */
	private void paint(int x, int y)	//painting image
	{
		
		ImageData data = getIndexedData(image_zoomed);
		ImageData data2 = getIndexedData(image);
		int d = data2.getPixel(x, y);
		c = d-1;
		if(c<0)
			c=3;
		
		if(one_color) //works in one color mode (so no gray allowed)
		{
			if(c==1) c=0;
			if(c==2) c=0;
		}
		
		// Fills the zoom by zoom block in the zoomed copy, so it matches the real-size pixel
		// without a rebuild through zoom().
		for(int i = 0; i<zoom; i++)	//paints all zoomed pixels
		{
			for(int j = 0; j<zoom; j++)
			{
				data.setPixel(x*zoom+i, y*zoom+j, c);
				data2.setPixel(x, y, c);
			}
		}
		
		// The images being replaced are freed, here and wherever image or image_zoomed is made anew.
		image_zoomed.dispose();
		image.dispose();
		image_zoomed = new Image(null, data);	//uptdates image
		image = new Image(null, data2);	//uptdates image
		canvas.redraw();
	}
	
	/**
	 * Inverse of load_image. It clears both planes, then walks the same tile, cell, column and row
	 * order. For each pixel it sets bit 'bit' of byte byte_c: index 0 sets it in both planes, 1
	 * only in buffer, 2 only in buffer2, 3 in neither.
	 */
	private void save_image()	//saving data back to buffer
	{
		for(int i = 0; i<buffer.length; i++)
			{
				buffer[i] = (byte) 0;
				buffer2[i] = (byte) 0;
			}
		byte_c = 0;
		ImageData imgData = getIndexedData(image);
		for(int y = 0; y < (height/(item_heigth*8)); y++)
				for(int x = 0; x < (width/(item_width*8)); x++)
					for(int item_y = 0; item_y < item_heigth; item_y++)
						for(int item_x = 0; item_x < item_width; item_x++)
							for(int byte_x = 0; byte_x < 8; byte_x++)
								{
								for(int bit = 0; bit < 8; bit++)
									{
									// z ends as 1 << bit, the bit for that row of the 8-pixel
									// column.
									int z = 1;
									for(int t = 0; t < bit; t++)
										z *= 2;
						            int color = imgData.getPixel(byte_x+item_x*8+x*item_width*8, bit+item_y*8+y*item_heigth*8);
									if(color==2) buffer2[byte_c] = (byte) (buffer2[byte_c] | z);
									if(color==1) buffer[byte_c] = (byte) (buffer[byte_c] | z);
									if(color==0) {buffer[byte_c] = (byte) (buffer[byte_c] | z);buffer2[byte_c] = (byte) (buffer2[byte_c] | z);}
									}
								byte_c++;
								}
					}
	
	/**
	 * Nearest-neighbour enlargement: each source pixel becomes a zoom x zoom block (at zoom 8, x
	 * 0..7 reads source column 0). The source must be at least width x height.
	 */
	private Image zoom(Image image, int zoom)	//zooms image
	{
		// The size comes from width and height, not from the image passed in.
		ImageData data = new ImageData(width*zoom, height*zoom, 2, new PaletteData(new RGB[]{config.getRGB(0), config.getRGB(1), config.getRGB(2), config.getRGB(3)}));
		ImageData data2 = getIndexedData(image);
		for(int x = 0; x < width*zoom; x++)
			for(int y = 0; y < height*zoom; y++)
        		{
				data.setPixel(x, y, data2.getPixel(x/zoom, y/zoom));
        		}
		
		return new Image(null, data);
	}
	
	/**
	 * Decodes the two planes into a width by height 2-bit image. Tiles of item_width by
	 * item_heigth 8x8 cells go row by row, and so do the cells inside a tile. Each cell takes 8
	 * bytes, one per pixel column, whose bit k is row k of that cell. With 1x1 tiles and width 16,
	 * byte 8 is column 8, rows 0..7.
	 */
	private Image load_image()	//loads image
	{
		ImageData data = new ImageData(width, height, 2, new PaletteData(new RGB[]{config.getRGB(0), config.getRGB(1), config.getRGB(2), config.getRGB(3)}));
		byte_c = 0;
		for(int y = 0; y < (height/(item_heigth*8)); y++)
				for(int x = 0; x < (width/(item_width*8)); x++)
					for(int item_y = 0; item_y < item_heigth; item_y++)
						for(int item_x = 0; item_x < item_width; item_x++)
							for(int byte_x = 0; byte_x < 8; byte_x++)
								{
								for(int bit = 0; bit < 8; bit++)
									{
									int z = 1;
									for(int t = 0; t < bit; t++)
										z *= 2;
									if(((buffer[byte_c] & z)==z)&((buffer2[byte_c] & z)==z))c = 0;
									else if((buffer[byte_c] & z)==z)c = 1;
									else if((buffer2[byte_c] & z)==z) c = 2;
									else c = 3;
									if(one_color) //works in one color mode (so no gray allowed)
									{
										if(c==1) c=0;
										if(c==2) c=0;
									}
									// Column is byte_x + item_x*8 + x*item_width*8. With
									// item_width 2, x = 1, item_x = 1 and byte_x = 3, that is 3 +
									// 8 + 16 = 27.
									data.setPixel(byte_x+item_x*8+x*item_width*8, bit+item_y*8+y*item_heigth*8, c);
									}
								byte_c++;
								}
		return new Image(null, data);
	}
	
	/**
	 * The image's pixels as palette indices 0..3. On GTK getImageData() gives direct colour, so each
	 * pixel is mapped back to its index in the config palette.
	 */
	private ImageData getIndexedData(Image img)
	{
		ImageData data = img.getImageData();
		// Indexed data already holds the palette indices and is returned as it is.
		if(!data.palette.isDirect)
			return data;
		PaletteData palette = new PaletteData(new RGB[]{config.getRGB(0), config.getRGB(1), config.getRGB(2), config.getRGB(3)});
		ImageData result = new ImageData(data.width, data.height, 2, palette);
		for(int x = 0; x < data.width; x++)
			for(int y = 0; y < data.height; y++)
				result.setPixel(x, y, palette.getPixel(data.palette.getRGB(data.getPixel(x, y))));
		return result;
	}
	
	public boolean save()	//returns save_file variable (informs if should save data after exiting window)
	{
		return save_file;
	}
	
	public byte[] return_buffer()	//buffer selecting function (to return first buffer)
	{
		// The same array the constructor received, rewritten by save_image when save_file is set.
		return buffer;	
	}
	public byte[] return_buffer2()
	{
		return buffer2;
	}
}
