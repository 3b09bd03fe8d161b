/*
 * Holds a polygon as an ordered list of points, read from a text file or from the coordinate
 * elements of an XML element, and tagged with a network and region id. inpoly tests a point
 * against it, closing the last vertex back to the first.
 */
package mivilor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Region extends ArrayList {
	public String netid;
	public String regionid;

	public Region(String netid, String regionid, String dir, String Filename) throws IOException {
		this.netid     = netid;
		this.regionid = regionid;
		
		FileReader fr=null;
		String     line;
		
		// The name DEFAULT gives an empty region, which inpoly treats as containing every point.
		if (Filename.equalsIgnoreCase("DEFAULT")) return;
		
		try {
			fr = new FileReader(dir+Filename);
			BufferedReader br=new BufferedReader(fr);
			double lon,lat;
			
			// Each line holds latitude then longitude, separated by whitespace. Reading stops at
			// end of file or at the first line shorter than five characters.
			while ((null != (line=br.readLine())) && (line.length()>=5)){
				StringTokenizer tok = new StringTokenizer(line);
				String s = tok.nextToken();
				lat = Double.parseDouble(s);
				s = tok.nextToken();
				lon = Double.parseDouble(s);
				super.add(EQEventsUtils.createPoint(lon,lat));
			}
		} finally {
			if (fr!=null) {
				try{fr.close();}
				catch (IOException e){;}
			}
		}
	}
	/**
	 * Read from regions.xml
	 */
	public Region(String netid, String regionid, Element region) {
		this.netid     = netid;
		this.regionid = regionid;
		LogIt logIt = Config.getLogIt();
		
		NodeList coordinates = region.getElementsByTagName("coordinate");
		int nCoord = coordinates.getLength();
		for (int i=0; i<nCoord;i++) {
			Element coord = (Element) coordinates.item(i);
			double lat = Double.parseDouble(coord.getAttribute("latitude"));
			double lon = Double.parseDouble(coord.getAttribute("longitude"));
			super.add(EQEventsUtils.createPoint(lon,lat));
			logIt.write(1,false,"    coordinates: "+lat+" : "+lon);
		}
	}
	/**
	 * Return true if the point is inside the polygon or on its border.
	 */
	public boolean inpoly(Point xy) {
		boolean inside=false;
		int i,nvert;
		int in;	// index of the next vertex, wrapping to 0
		double sine;
		Point p[];

		nvert = super.size();
		if (nvert==0) return true;	// An empty region contains every point.
		p = (Point[])super.toArray(new Point[0]);
		double x = xy.x;
		double y = xy.y;
		for (i=0 ; i < nvert; i++)
		{
			{
				in = i+1;
				if (in >= nvert) in = 0;
				if ((p[in].y != p[i].y) || (p[in].x != p[i].x))
				{
					// Cross product of edge and point: zero means the point is on the edge's line,
					// and the sign gives the side.
					sine = (x- p[i].x)*(p[in].y-p[i].y) - (y -p[i].y)*(p[in].x-p[i].x);
					if (sine == 0)
					{
						// The product is zero or negative only when the point lies between the two
						// endpoints.
						if (!(((x-p[i].x)*(p[in].x-p[i].x) + (y-p[i].y)*(p[in].y-p[i].y)) *
							((x-p[in].x)*(p[in].x-p[i].x) + (y-p[in].y)*(p[in].y-p[i].y)) >  0))
						{
							return true;	//on line
						}
					}
					else
					{
						// Half-open y bounds count a shared vertex once. For unit square
						// (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5), only edge (0,1)-(0,0)
						// toggles, with sine -0.5, so the result is true.
						if ((y > p[in].y && y <= p[i].y && sine < 0) ||
							(y <= p[in].y && y > p[i].y && sine > 0))
							{inside = !inside;}
					}
				}
			}
		}
		return inside;
	}
}
