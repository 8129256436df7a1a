/*
 * Command-line tool that writes one Markdown page per registered processor into the folder given
 * as the first argument. Each page holds a TITLE line taken from the English description with the
 * action-verb markup stripped, followed by the English help text.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.BuiltinsLoader;
import com.daltetra.dip.i18n.NoopTranslationService;
import com.daltetra.dip.server.SpringUtils;

import java.io.File;
import java.io.FileWriter;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ProcessorsReferenceDumper {
	
	public static void main(String args[]) throws Exception {
		File root = new File(args[0]);
		
		// Loading builtins fills processorLibrary before it is iterated below.
		BuiltinsLoader.load();
		// Processor descriptions are translated through the Spring context; the reference keeps their English text
		new AnnotationConfigApplicationContext(SpringUtils.class, NoopTranslationService.class);
		System.out.println("Proc");
		System.out.println("######");

		
		for(ProcessorMeta<?,?> meta : BaseProcessorsFactory.processorLibrary.values()) {
			// A processor without a doc page gets "unk-" plus its name as the file name.
			String docPage = "unk-" + meta.getName();
			if(meta.getDocPage() != null) {
				docPage = meta.getDocPage();
			}
			// try-with-resources closes each file even if describing or writing fails.
			try(FileWriter fw = new FileWriter(new File(root, docPage+".md"))) {
				String cleanName = meta.describe("en").enDescription.replace("<span class='action-verb'>", "").replace("</span>", "");
				fw.write("TITLE:" + cleanName + "\n");
				fw.write("\n");
				fw.write(meta.getHelp("en"));
			}

		}		
	}
}
