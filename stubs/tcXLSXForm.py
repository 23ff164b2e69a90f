# A small stand-in for the XLSForm converter that the client runs from its bundled
# scto-commons-py zip (no package registry here serves the real one). Python 2.7,
# standard library only. It converts the survey, choices and settings sheets of an
# .xlsx XLSForm into an XForm: text, integer, decimal, date, time, dateTime, note,
# calculate, hidden, acknowledge, geopoint/geotrace/geoshape, image/audio/video/file,
# barcode, start/end/today/deviceid/username, select_one / select_multiple <list>,
# groups and repeats, with the label, hint, required, relevant, constraint,
# constraint_message, calculation, default, appearance, read_only and repeat_count
# columns; ${name} stands for the path of question "name".
#
# Usage: python tcXLSXForm.py <xlsform.xlsx> <xform.xml> <memory limit bytes> <time limit s> <unused>
# Exit code 0 and no output on success; otherwise exit code 1 and the reason on stderr.
import io
import os
import re
import sys
import zipfile
from xml.etree import ElementTree
from xml.sax.saxutils import escape, quoteattr

MAIN = '{http://schemas.openxmlformats.org/spreadsheetml/2006/main}'
REL = '{http://schemas.openxmlformats.org/officeDocument/2006/relationships}'
PKG_REL = '{http://schemas.openxmlformats.org/package/2006/relationships}'

# XLSForm type: (bind type, body control, preload, preload params)
TYPES = {
    'text': ('string', 'input', None, None),
    'integer': ('int', 'input', None, None),
    'decimal': ('decimal', 'input', None, None),
    'date': ('date', 'input', None, None),
    'time': ('time', 'input', None, None),
    'datetime': ('dateTime', 'input', None, None),
    'note': ('string', 'input', None, None),
    'calculate': ('string', None, None, None),
    'hidden': ('string', None, None, None),
    'acknowledge': ('string', 'trigger', None, None),
    'geopoint': ('geopoint', 'input', None, None),
    'geotrace': ('geotrace', 'input', None, None),
    'geoshape': ('geoshape', 'input', None, None),
    'barcode': ('barcode', 'input', None, None),
    'image': ('binary', 'upload image/*', None, None),
    'audio': ('binary', 'upload audio/*', None, None),
    'video': ('binary', 'upload video/*', None, None),
    'file': ('binary', 'upload application/*', None, None),
    'start': ('dateTime', None, 'timestamp', 'start'),
    'end': ('dateTime', None, 'timestamp', 'end'),
    'today': ('date', None, 'date', 'today'),
    'deviceid': ('string', None, 'property', 'deviceid'),
    'username': ('string', None, 'property', 'username'),
}


class FormError(Exception):
    pass


def read_sheets(path):
    """Returns {lower-case sheet name: list of rows (lists of cell strings)}."""
    if not zipfile.is_zipfile(path):
        raise FormError('%s is not an .xlsx workbook (only .xlsx files can be converted)' % os.path.basename(path))
    book = zipfile.ZipFile(path)
    names = book.namelist()
    shared = []
    if 'xl/sharedStrings.xml' in names:
        for si in ElementTree.fromstring(book.read('xl/sharedStrings.xml')).findall(MAIN + 'si'):
            shared.append(u''.join(t.text or u'' for t in si.iter(MAIN + 't')))
    targets = {}
    for rel in ElementTree.fromstring(book.read('xl/_rels/workbook.xml.rels')).findall(PKG_REL + 'Relationship'):
        target = rel.get('Target')
        targets[rel.get('Id')] = target.lstrip('/') if target.startswith('/') else 'xl/' + target
    sheets = {}
    for sheet in ElementTree.fromstring(book.read('xl/workbook.xml')).iter(MAIN + 'sheet'):
        rows = []
        for row in ElementTree.fromstring(book.read(targets[sheet.get(REL + 'id')])).iter(MAIN + 'row'):
            cells = []
            for c in row.findall(MAIN + 'c'):
                column = len(cells) + 1  # the reference (e.g. "C7") is optional
                if c.get('r'):
                    column = 0
                    for letter in re.match('[A-Z]+', c.get('r')).group(0):
                        column = column * 26 + ord(letter) - ord('A') + 1
                cells.extend([u''] * (column - len(cells)))
                cells[column - 1] = cell_value(c, shared)
            rows.append(cells)
        sheets[sheet.get('name').strip().lower()] = rows
    return sheets


def cell_value(c, shared):
    kind = c.get('t')
    if kind == 'inlineStr':
        return u''.join(t.text or u'' for t in c.iter(MAIN + 't')).strip()
    v = c.find(MAIN + 'v')
    text = u'' if v is None or v.text is None else v.text
    if kind == 's':
        return shared[int(text)].strip()
    if kind == 'b':
        return u'true' if text == '1' else u'false'
    if kind in (None, 'n') and re.match(r'^-?\d+\.0+$', text):
        return text[:text.index('.')]  # a whole number, e.g. a choice name 1
    return text.strip()


def records(rows):
    """The rows under the header row as {lower-case column: value}; a label::lang column counts as label."""
    if not rows:
        return []
    header = [h.strip().lower() for h in rows[0]]
    for i, h in enumerate(header):
        if h.startswith('label::') and 'label' not in header:
            header[i] = 'label'
    result = []
    for number, row in enumerate(rows[1:], 2):
        record = dict((h, v) for h, v in zip(header, row) if h and v != u'')
        if record:
            record['_row'] = number
            result.append(record)
    return result


class Converter(object):

    def __init__(self, sheets, file_stem):
        if 'survey' not in sheets:
            raise FormError('The workbook has no survey sheet')
        self.survey = records(sheets['survey'])
        self.choices = {}
        for choice in records(sheets.get('choices', [])):
            if 'list_name' in choice and 'name' in choice:
                self.choices.setdefault(choice['list_name'], []).append(choice)
        settings = records(sheets.get('settings', []))
        settings = settings[0] if settings else {}
        self.form_id = settings.get('form_id', file_stem)
        self.title = settings.get('form_title', self.form_id)
        self.version = settings.get('version')
        self.paths = {}

    def parse(self):
        """Builds the tree of questions: each node is (record, kind, children)."""
        root = ({'name': 'data'}, 'group', [])
        stack = [root]
        for record in self.survey:
            if 'type' not in record:
                continue
            kind = re.sub(r'[\s_]+', ' ', record['type'].strip()).lower()
            row = record['_row']
            if kind in ('end group', 'end repeat'):
                if len(stack) == 1 or stack[-1][1] != kind.split()[1]:
                    raise FormError('"%s" in row %d of the survey sheet has no matching begin' % (record['type'], row))
                stack.pop()
                continue
            if 'name' not in record:
                raise FormError('The question in row %d of the survey sheet has no name' % row)
            if not re.match(r'^[A-Za-z_][A-Za-z0-9_.-]*$', record['name']):
                raise FormError('"%s" in row %d of the survey sheet is not a valid name' % (record['name'], row))
            if record['name'] in self.paths:
                raise FormError('The name "%s" in row %d of the survey sheet is used twice' % (record['name'], row))
            self.paths[record['name']] = '/'.join(n[0]['name'] for n in stack) + '/' + record['name']
            if kind in ('begin group', 'begin repeat'):
                node = (record, kind.split()[1], [])
                stack[-1][2].append(node)
                stack.append(node)
                continue
            words = record['type'].split()
            if words[0] in ('select_one', 'select_multiple') and len(words) == 2:
                if words[1] not in self.choices:
                    raise FormError('The choice list "%s" in row %d of the survey sheet is not in the choices sheet'
                                    % (words[1], row))
                kind = words[0]
            elif kind not in TYPES:
                raise FormError('Unknown question type "%s" in row %d of the survey sheet' % (record['type'], row))
            stack[-1][2].append((record, kind, []))
        if len(stack) > 1:
            raise FormError('The %s "%s" is not closed with "end %s"' % (stack[-1][1], stack[-1][0]['name'], stack[-1][1]))
        return root

    def xpath(self, text, row):
        def path(match):
            if match.group(1) not in self.paths:
                raise FormError('${%s} in row %d of the survey sheet names no question' % (match.group(1), row))
            return '/' + self.paths[match.group(1)]
        return re.sub(r'\$\{([^}]*)\}', path, text)

    def text(self, text, row):
        """Label or hint text; ${name} becomes an output of that question."""
        return re.sub(r'\$\{([^}]*)\}', lambda m: '<output value=%s/>' % quoteattr(self.xpath(m.group(0), row)),
                      escape(text))

    def instance(self, node):
        record, kind, children = node
        if kind not in ('group', 'repeat'):
            return '<%s>%s</%s>' % (record['name'], escape(record.get('default', '')), record['name'])
        return '<%s>%s</%s>' % (record['name'], ''.join(self.instance(c) for c in children), record['name'])

    def binds(self, node, out):
        record, kind, children = node
        for child in children:
            self.binds(child, out)
        if record['name'] == 'data':
            return
        row = record['_row']
        attributes = [('nodeset', '/' + self.paths[record['name']])]
        if kind in ('select_one', 'select_multiple'):
            attributes.append(('type', 'select1' if kind == 'select_one' else 'select'))
        elif kind in TYPES:
            bind_type, control, preload, params = TYPES[kind]
            attributes.append(('type', bind_type))
            if preload:
                attributes += [('jr:preload', preload), ('jr:preloadParams', params)]
        if kind == 'note' or record.get('read_only', '').lower() in ('yes', 'true', 'true()'):
            attributes.append(('readonly', 'true()'))
        required = record.get('required', '').lower()
        if required in ('yes', 'true', 'true()', '1'):
            attributes.append(('required', 'true()'))
        elif required not in ('', 'no', 'false', 'false()', '0'):
            attributes.append(('required', self.xpath(record['required'], row)))
        for column, attribute in (('relevant', 'relevant'), ('constraint', 'constraint'),
                                  ('calculation', 'calculate'), ('constraint_message', 'jr:constraintMsg')):
            if column in record:
                value = record[column] if column == 'constraint_message' else self.xpath(record[column], row)
                attributes.append((attribute, value))
        if kind == 'calculate' and 'calculation' not in record:
            raise FormError('The calculate "%s" in row %d of the survey sheet has no calculation' % (record['name'], row))
        if len(attributes) > 1:
            out.append('<bind %s/>' % ' '.join('%s=%s' % (k, quoteattr(v)) for k, v in attributes))

    def body(self, node):
        record, kind, children = node
        row = record['_row']
        ref = '/' + self.paths[record['name']]
        label = '<label>%s</label>' % self.text(record['label'], row) if 'label' in record else ''
        hint = '<hint>%s</hint>' % self.text(record['hint'], row) if 'hint' in record else ''
        appearance = ' appearance=%s' % quoteattr(record['appearance']) if 'appearance' in record else ''
        inner = ''.join(self.body(c) for c in children)
        if kind == 'group':
            return '<group ref="%s"%s>%s%s</group>' % (ref, appearance, label, inner)
        if kind == 'repeat':
            count = ' jr:count=%s' % quoteattr(self.xpath(record['repeat_count'], row)) if 'repeat_count' in record else ''
            return '<group ref="%s">%s<repeat nodeset="%s"%s%s>%s</repeat></group>' % (ref, label, ref, count, appearance,
                                                                                        inner)
        if kind in ('select_one', 'select_multiple'):
            items = ''.join('<item><label>%s</label><value>%s</value></item>'
                            % (self.text(c.get('label', c['name']), c['_row']), escape(c['name']))
                            for c in self.choices[record['type'].split()[1]])
            control = 'select1' if kind == 'select_one' else 'select'
            return '<%s ref="%s"%s>%s%s%s</%s>' % (control, ref, appearance, label, hint, items, control)
        control = TYPES[kind][1]
        if control is None:
            return ''
        if control.startswith('upload'):
            control, media = control.split()
            appearance += ' mediatype="%s"' % media
        return '<%s ref="%s"%s>%s%s</%s>' % (control, ref, appearance, label, hint, control)

    def xform(self):
        root = self.parse()
        version = ' version=%s' % quoteattr(self.version) if self.version else ''
        binds = []
        self.binds(root, binds)
        return u''.join([
            u'<?xml version="1.0" encoding="UTF-8"?>\n',
            '<h:html xmlns="http://www.w3.org/2002/xforms" xmlns:h="http://www.w3.org/1999/xhtml" '
            'xmlns:jr="http://openrosa.org/javarosa">\n',
            '<h:head>\n<h:title>%s</h:title>\n<model>\n' % escape(self.title),
            '<instance><data id=%s%s>' % (quoteattr(self.form_id), version),
            ''.join(self.instance(c) for c in root[2]),
            '<meta><instanceID/></meta></data></instance>\n',
            ''.join(b + '\n' for b in binds),
            '<bind nodeset="/data/meta/instanceID" type="string" readonly="true()" '
            'calculate="concat(\'uuid:\', uuid())"/>\n',
            '</model>\n</h:head>\n<h:body>\n',
            ''.join(self.body(c) + '\n' for c in root[2] if self.body(c)),
            '</h:body>\n</h:html>\n'])


def set_limits(memory, seconds):
    try:
        import resource
        resource.setrlimit(resource.RLIMIT_AS, (memory, memory))
        resource.setrlimit(resource.RLIMIT_CPU, (seconds, seconds))
    except ImportError:
        pass  # no resource module (Windows): run without limits


def main(args):
    if len(args) < 2:
        sys.stderr.write('Usage: tcXLSXForm.py <xlsform.xlsx> <xform.xml> [memory limit] [time limit] [unused]\n')
        return 1
    if len(args) >= 4:
        set_limits(int(args[2]), int(args[3]))
    try:
        stem = os.path.splitext(os.path.basename(args[0]))[0]
        xform = Converter(read_sheets(args[0]), re.sub(r'[^A-Za-z0-9_.-]', '_', stem)).xform()
    except FormError as e:
        sys.stderr.write((u'Error: %s\n' % e.args[0]).encode('utf-8'))
        return 1
    except (IOError, KeyError, zipfile.BadZipfile, ElementTree.ParseError) as e:
        sys.stderr.write('Error: the workbook %s could not be read: %s\n' % (args[0], e))
        return 1
    with io.open(args[1], 'w', encoding='utf-8') as f:
        f.write(xform)
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
